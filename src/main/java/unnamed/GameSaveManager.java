/*
 * Saves and loads game state in named record stores through RecordDataStream. Each save deletes
 * the old store, opens it in mode 6, writes and closes. Each load opens in mode 1 and either
 * returns early or reads nothing when the store is missing. Small stores hold a per-slot
 * timestamp, chip data, two names and purchase/config bytes. saveMap and loadMap write and read
 * one large map snapshot, and its paired private helpers must keep the exact same field order. The
 * static recordStore is shared by every method and by callApi, which serves script reads from
 * whichever store is open.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;

public final class GameSaveManager
        implements ApiHandler {

    /**
     * Every method builds a fresh stream here and most reset it to null when done, so two
     * operations must never overlap.
     */
    private static RecordDataStream recordStore;
    /**
     * Holds the map script that loadMap gets from BeginMidlet.loadScript.
     */
    private static ApiCall apiCall;

    /**
     * Writes the long as eight bytes, most significant first, into the store 'jb2_time' plus the
     * slot; slot 2 gives 'jb2_time2'. For time 258 (0x102) the bytes are 0,0,0,0,0,0,1,2. Deleting
     * the store first means it holds only this value.
     */
    public static void saveTime(long time, byte slot) {
        try {
            recordStore = new RecordDataStream();
            RecordDataStream.delete((new StringBuffer()).append("jb2_time").append(slot).toString());
            recordStore.open((new StringBuffer()).append("jb2_time").append(slot).toString(), 6);
            recordStore.writeByte((int) (time >>> 56) & 0xff);
            recordStore.writeByte((int) (time >>> 48) & 0xff);
            recordStore.writeByte((int) (time >>> 40) & 0xff);
            recordStore.writeByte((int) (time >>> 32) & 0xff);
            recordStore.writeByte((int) (time >>> 24) & 0xff);
            recordStore.writeByte((int) (time >>> 16) & 0xff);
            recordStore.writeByte((int) (time >>> 8) & 0xff);
            recordStore.writeByte((int) time & 0xff);
            recordStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStore = null;
    }

    public static long loadTime(byte slot) {
        long time = 0;
        try {
            boolean opened = (recordStore = new RecordDataStream()).open((new StringBuffer()).append("jb2_time").append(slot).toString(), 1);
            // Joins two ints, high word first. Masking the low int with 0xffffffffL stops a
            // negative value from sign-extending over the high half: reads of 0 and -1 give
            // 4294967295, not -1. The result stays 0 when the store cannot be opened or a read
            // fails.
            if (opened) time = (long) recordStore.readInt() << 32 | 0xffffffffL & (long) recordStore.readInt();
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
        return time;
    }

    /**
     * Writes each optional array as a flag byte (0 absent, 1 present), then its int length and its
     * bytes: FontHolder.owned first, NoteMenu.configBytes second. loadBuyRecord reads them in this
     * order.
     */
    public static void saveBuyRecord() {
        recordStore = new RecordDataStream();
        RecordDataStream.delete("jb2_buyRecordName");
        recordStore.open("jb2_buyRecordName", 6);
        try {
            if (FontHolder.owned == null) {
                recordStore.writeByte(0);
            } else {
                recordStore.writeByte(1);
                recordStore.writeInt(FontHolder.owned.length);
                recordStore.writeBytes(FontHolder.owned);
            }
            if (NoteMenu.configBytes == null) {
                recordStore.writeByte(0);
            } else {
                recordStore.writeByte(1);
                recordStore.writeInt(NoteMenu.configBytes.length);
                recordStore.writeBytes(NoteMenu.configBytes);
            }
            recordStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Returns without changing anything when the store is missing. An absent owned array sets
     * FontHolder.owned to null, but an absent config array leaves NoteMenu's fields as they are.
     */
    public static void loadBuyRecord() {
        boolean opened = (recordStore = new RecordDataStream()).open("jb2_buyRecordName", 1);
        if (!opened) return;
        try {
            if (recordStore.readByte() == 1) {
                FontHolder.owned = new byte[recordStore.readInt()];
                recordStore.readFully(FontHolder.owned);
            } else {
                FontHolder.owned = null;
            }
            if (recordStore.readByte() == 1) {
                NoteMenu.configBytes = new byte[recordStore.readInt()];
                recordStore.readFully(NoteMenu.configBytes);
                // The stored config array must hold at least nine bytes; indices 0 to 8 map in
                // order onto the NoteMenu fields below.
                NoteMenu.moneyMultiple = NoteMenu.configBytes[0];
                NoteMenu.noteNum = NoteMenu.configBytes[1];
                NoteMenu.shield = NoteMenu.configBytes[2];
                NoteMenu.discount = NoteMenu.configBytes[3];
                NoteMenu.sendedAllNum = NoteMenu.configBytes[4];
                NoteMenu.spareByteF = NoteMenu.configBytes[5];
                NoteMenu.buyMoneyTime = NoteMenu.configBytes[6];
                NoteMenu.haveKey = NoteMenu.configBytes[7];
                NoteMenu.spareByteI = NoteMenu.configBytes[8];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordStore.close();
    }

    /**
     * FontHolder.saveState decides the layout of 'jb2_chip' plus the slot, and
     * FontHolder.loadState must read that same layout back.
     */
    public static void saveChip(int slot) {
        recordStore = new RecordDataStream();
        RecordDataStream.delete((new StringBuffer()).append("jb2_chip").append(slot).toString());
        recordStore.open((new StringBuffer()).append("jb2_chip").append(slot).toString(), 6);
        try {
            FontHolder.saveState(recordStore);
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Leaves FontHolder untouched when the store is missing; errors are printed, not thrown.
     */
    public static void loadChip(int slot) {
        try {
            boolean opened = (recordStore = new RecordDataStream()).open((new StringBuffer()).append("jb2_chip").append(slot).toString(), 1);
            if (opened) FontHolder.loadState(recordStore);
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Writes every entry as a UTF string with no count in front, so the reader has to know how
     * many entries there are; loadNames always reads two.
     */
    public static void saveNames(String names[], int slot) {
        try {
            recordStore = new RecordDataStream();
            RecordDataStream.delete((new StringBuffer()).append("jb2_name").append(slot).toString());
            recordStore.open((new StringBuffer()).append("jb2_name").append(slot).toString(), 6);
            for (int j = 0; j < names.length; j++) recordStore.writeUTF(names[j]);

            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
    }

    /**
     * Always returns a two-element array. Any entry not read, because the store is missing or a
     * read failed, stays null.
     */
    public static String[] loadNames(int slot) {
        String names[] = new String[2];
        try {
            boolean opened = (recordStore = new RecordDataStream()).open((new StringBuffer()).append("jb2_name").append(slot).toString(), 1);
            if (opened) {
                for (int j = 0; j < names.length; j++) names[j] = recordStore.readUTF();

            }
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
        return names;
    }

    /**
     * The write order here defines the map store format, and loadMap must read it back in the same
     * order: box data, map name, script name, camera position and speeds, player direction, money,
     * mode, sprite count, two flags, the helper sections, then the timer state.
     */
    public static void saveMap(String storeName) {
        recordStore = new RecordDataStream();
        RecordDataStream.delete(storeName);
        recordStore.open(storeName, 6);
        RecordDataStream out = recordStore;
        try {
            BoxStore.save(out);
            out.writeUTF(MapApiHandler.mapName);
            out.writeUTF(ScriptManager.currentScript);
            System.out.println((new StringBuffer()).append("KScriptObjXTempManager.getLoadMapScriptName()=").append(ScriptManager.currentScript).toString());
            out.writeInt(MapApiHandler.camera.viewX);
            out.writeInt(MapApiHandler.camera.viewY);
            out.writeInt(MapApiHandler.cameraSpeed);
            out.writeInt(MapApiHandler.cameraSpeedY);
            out.writeInt(NormalNpc.playerDirection);
            out.writeInt(Bonuses.money);
            out.writeInt(MapApiHandler.mode);
            out.writeInt(MapApiHandler.spriteCount);
            out.writeBoolean(MapApiHandler.touchEnabled);
            out.writeBoolean(MapApiHandler.teamStopped);
            // The helper sections go in the order action plan, tanks, actors, mission log, items,
            // misc, and loadMap calls their loaders in the same order.
            saveActionPlan(out);
            saveTanks(out);
            saveActors(out);
            saveMissionLog(out);
            saveItems(out);
            saveMisc(out);
            // remainingSeconds is written here, and loadMap reads this int back into
            // countdownSeconds.
            out.writeBoolean(Screen2.getInstance().timerVisible);
            out.writeInt(Screen2.getInstance().remainingSeconds);
            // The optional next scene is stored as a 0 byte when null, or as 1 followed by the
            // name.
            if (Screen2.getInstance().nextSceneName == null)
                out.writeByte(0);
            else {
                out.writeByte(1);
                out.writeUTF(Screen2.getInstance().nextSceneName);
            }
        } catch (Exception e) {
            // Any failure is logged, and the partly written store is still closed below.
            Log.log("saveMap wrong");
            e.printStackTrace();
        }
        recordStore.close();
        recordStore = null;
    }

    /**
     * Instance method because the map script it starts is given this object as its api handler, so
     * script reads reach callApi. After the two names it loads the map and runs the script's main,
     * and only then reads the remaining fields. Camera, money, actor and item values saved in the
     * store therefore replace whatever main sets.
     */
    public final void loadMap(String storeName) {
        boolean opened = (recordStore = new RecordDataStream()).open(storeName, 1);
        // With no such store, only a log line is written and game state is left unchanged.
        if (!opened) {
            Log.log("\u6CA1\u6709\u5B58\u6863");
            return;
        }
        try {
            BoxStore.load(recordStore);
            MapApiHandler.mapName = recordStore.readUTF();
            ScriptManager.currentScript = recordStore.readUTF();
            System.out.println((new StringBuffer()).append("loadMapScriptName =").append(ScriptManager.currentScript).toString());
            MapApiHandler.instance.loadMap((new StringBuffer()).append("").append(MapApiHandler.mapName).toString());
            // register the map script and run its main function
            apiCall = BeginMidlet.loadScript((new StringBuffer()).append("").append(ScriptManager.currentScript).toString(), this);
            // Links the new map script, as callee, to a caller taken from ScriptManager.popScript.
            // It then pushes the pair onto scriptStack and runs main.
            ViewPair entry = new ViewPair();
            new ScriptManager();
            if (ScriptManager.popScript() != null) {
                entry.caller = ScriptManager.popScript().callee;
            }
            entry.callee = apiCall;
            ScriptManager.scriptStack.addElement(entry);
            entry.callee.callFunctionByName("main");
            MapApiHandler.camera.viewX = recordStore.readInt();
            MapApiHandler.camera.viewY = recordStore.readInt();
            MapApiHandler.cameraSpeed = recordStore.readInt();
            MapApiHandler.cameraSpeedY = recordStore.readInt();
            NormalNpc.playerDirection = recordStore.readInt();
            Bonuses.money = recordStore.readInt();
            MapApiHandler.mode = recordStore.readInt();
            MapApiHandler.spriteCount = recordStore.readInt();
            MapApiHandler.touchEnabled = recordStore.readBoolean();
            MapApiHandler.teamStopped = recordStore.readBoolean();
            loadActionPlan(recordStore);
            loadTanks(recordStore);
            loadActors(recordStore);
            // The player name comes from the first soldier, so the saved actor array must not be
            // empty.
            BeginMidlet.playerName = MapApiHandler.soldierArray[0].name;
            loadMissionLog(recordStore);
            loadItems(recordStore);
            loadMisc(recordStore);
            // Chooses the cursor target. When actionPlan[0][0] is 1, actionPlan[0][1] indexes
            // soldierArray; any other value indexes roles. For example {1,2} selects
            // soldierArray[2] and {0,2} selects roles[2]. This needs a non-empty action plan, and
            // roles must be non-null for kinds other than 1.
            MapApiHandler.cursor = MapApiHandler.actionPlan[0][0] == 1 ? MapApiHandler.soldierArray[MapApiHandler.actionPlan[0][1]] : MapApiHandler.roles[MapApiHandler.actionPlan[0][1]];
            Screen2.getInstance().timerVisible = recordStore.readBoolean();
            Screen2.getInstance().countdownSeconds = recordStore.readInt();
            Screen2.getInstance().nextSceneName = recordStore.readByte() == 1 ? recordStore.readUTF() : null;
            // The loading flag is cleared only after every field has been read; if an exception is
            // thrown it keeps its old value.
            Screen2.loading = false;
            MapApiHandler.resetNpcArray();
        } catch (Exception e) {
            Log.log("loadGame wrong");
            e.printStackTrace();
        }
        recordStore.close();
        recordStore = null;
    }

    /**
     * Block of ten ints for miscellaneous values. Only slot 0 is filled (from FontHolder.count);
     * the other slots are written as they stand, which is zero unless a load filled them.
     */
    private static int intBuffer[] = new int[10];

    private static void saveMisc(RecordDataStream out)
            throws IOException {

        intBuffer[0] = FontHolder.count;
        out.writeInt(intBuffer.length);
        for (int i = 0; i < intBuffer.length; i++) out.writeInt(intBuffer[i]);

    }

    private static void loadMisc(RecordDataStream in)
            throws IOException {

        // Takes the stored length, so a save of any length reads back; a stored length of 0 makes
        // the read of index 0 throw.
        intBuffer = new int[in.readInt()];
        for (int i = 0; i < intBuffer.length; i++) intBuffer[i] = in.readInt();
        FontHolder.count = intBuffer[0];
    }

    /**
     * Writes actionPlan as a count, then two ints per row (columns 0 and 1). teamTable follows as
     * a presence byte, a short count and three ints per row. actionPlan must be non-null.
     */
    private static void saveActionPlan(RecordDataStream out)
            throws IOException {

        out.writeInt(MapApiHandler.actionPlan.length);
        for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
            out.writeInt(MapApiHandler.actionPlan[i][0]);
            out.writeInt(MapApiHandler.actionPlan[i][1]);
        }
        if (MapApiHandler.teamTable == null)
            out.writeByte(0);
        else {
            out.writeByte(1);
            out.writeShort(MapApiHandler.teamTable.length);
            for (int j = 0; j < MapApiHandler.teamTable.length; j++) {
                out.writeInt(MapApiHandler.teamTable[j][0]);
                out.writeInt(MapApiHandler.teamTable[j][1]);
                out.writeInt(MapApiHandler.teamTable[j][2]);
            }

        }
    }

    /**
     * Replaces both tables with new arrays. teamTable is cleared first, so a save without one
     * leaves it null.
     */
    private static void loadActionPlan(RecordDataStream in)
            throws IOException {

        MapApiHandler.actionPlan = new int[in.readInt()][2];
        for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
            MapApiHandler.actionPlan[i][0] = in.readInt();
            MapApiHandler.actionPlan[i][1] = in.readInt();
        }
        MapApiHandler.teamTable = null;
        if (in.readByte() == 1) {
            // The unsigned count is cast back to short, so only counts up to 32767 give a valid
            // array size.
            MapApiHandler.teamTable = new int[(short) in.readUnsignedShort()][3];
            for (int i = 0; i < MapApiHandler.teamTable.length; i++) {
                MapApiHandler.teamTable[i][0] = in.readInt();
                MapApiHandler.teamTable[i][1] = in.readInt();
                MapApiHandler.teamTable[i][2] = in.readInt();
            }

        }
    }

    /**
     * A null roles array is stored as count 0, which loadTanks turns back into null. Each unit is
     * written as its level followed by its own state.
     */
    private static void saveTanks(RecordDataStream out) throws IOException {
        System.out.println((new StringBuffer()).append("in the saveTank =").append(MapApiHandler.roles).toString());
        if (MapApiHandler.roles == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(MapApiHandler.roles.length);
        for (int i = 0; i < MapApiHandler.roles.length; i++) {
            out.writeInt(MapApiHandler.roles[i].level);
            MapApiHandler.roles[i].writeState(out);
        }

    }

    /**
     * Builds each unit from its level and lets it read its state. It then reloads the sprite
     * chosen by its typeIndex and shows the frame held in its state field.
     */
    private static void loadTanks(RecordDataStream in) throws IOException {
        int count = in.readInt();
        if (count == 0) {
            MapApiHandler.roles = null;
            return;
        }
        MapApiHandler.roles = new BattleUnit[count];
        for (int j = 0; j < count; j++) {
            int level = in.readInt();
            if (MapApiHandler.roles[j] == null) MapApiHandler.roles[j] = new BattleUnit(level);
            MapApiHandler.roles[j].readState(in);
            int typeIndex = MapApiHandler.roles[j].typeIndex;
            Actor2 unit = MapApiHandler.roles[j];
            Sprite sprite = ResourceLoader.loadSprite(ActorTable.tkSprites[typeIndex], ActorTable.tkImages[typeIndex]);
            unit.sprite = sprite;
            unit.setFrame(((Actor2) MapApiHandler.roles[j]).state);
        }
    }

    /**
     * Writes three optional arrays, each as a length and then its elements, with null stored as
     * length 0, so an empty array loads back as null. IOExceptions are printed and swallowed, so
     * the sections after this one are still written.
     */
    private static void saveMissionLog(RecordDataStream out) {
        try {
            out.writeInt(ShopScreen.missionCursor);
            out.writeInt(ShopScreen.missionTop);
            if (ShopScreen.eventNames == null)
                out.writeInt(0);
            else {
                out.writeInt(ShopScreen.eventNames.length);
                for (int i = 0; i < ShopScreen.eventNames.length; i++)
                    out.writeUTF(ShopScreen.eventNames[i]);

            }
            if (ShopScreen.eventIds == null)
                out.writeInt(0);
            else {
                out.writeInt(ShopScreen.eventIds.length);
                for (int i = 0; i < ShopScreen.eventIds.length; i++)
                    out.writeInt(ShopScreen.eventIds[i]);

            }
            if (ShopScreen.eventValues == null)
                out.writeInt(0);
            else {
                out.writeInt(ShopScreen.eventValues.length);
                for (int i = 0; i < ShopScreen.eventValues.length; i++)
                    out.writeUTF(ShopScreen.eventValues[i]);

            }
            out.writeInt(ShopScreen.eventCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadMissionLog(RecordDataStream in) {
        try {
            // Cursor, top and event count are saved as ints but narrowed to bytes here, so values
            // outside -128..127 wrap: 200 becomes -56.
            ShopScreen.missionCursor = (byte) in.readInt();
            ShopScreen.missionTop = (byte) in.readInt();
            ShopScreen.eventNames = null;
            ShopScreen.eventIds = null;
            ShopScreen.eventValues = null;
            int i = in.readInt();
            if (i != 0) {
                ShopScreen.eventNames = new String[i];
                for (int j = 0; j < ShopScreen.eventNames.length; j++)
                    ShopScreen.eventNames[j] = in.readUTF();

            }
            i = in.readInt();
            if (i != 0) {
                ShopScreen.eventIds = new int[i];
                for (int k = 0; k < ShopScreen.eventIds.length; k++)
                    ShopScreen.eventIds[k] = in.readInt();

            }
            i = in.readInt();
            if (i != 0) {
                ShopScreen.eventValues = new String[i];
                for (int l = 0; l < ShopScreen.eventValues.length; l++)
                    ShopScreen.eventValues[l] = in.readUTF();

            }
            ShopScreen.eventCount = (byte) in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each soldier as its id followed by its own state. soldierArray must be non-null and
     * must hold no null entries.
     */
    private static void saveActors(RecordDataStream out) throws IOException {
        out.writeInt(MapApiHandler.soldierArray.length);
        for (int i = 0; i < MapApiHandler.soldierArray.length; i++) {
            out.writeInt(MapApiHandler.soldierArray[i].id);
            MapApiHandler.soldierArray[i].writeState(out);
        }

    }

    /**
     * Dead soldiers get the shared actorDead sprite instead of the sprite picked by typeIndex.
     * Every soldier then shows the frame stored in its state field.
     */
    private static void loadActors(RecordDataStream in) throws IOException {
        int count = in.readInt();
        MapApiHandler.soldierArray = new Block[count];
        for (int j = 0; j < count; j++) {
            int id = in.readInt();
            if (MapApiHandler.soldierArray[j] == null) MapApiHandler.soldierArray[j] = new Block(id);
            MapApiHandler.soldierArray[j].readState(in);
            int typeIndex = MapApiHandler.soldierArray[j].typeIndex;
            if (!MapApiHandler.soldierArray[j].dead) {
                Actor2 soldier = MapApiHandler.soldierArray[j];
                Sprite sprite = ResourceLoader.loadSprite(ActorTable.actorSprites[typeIndex], ActorTable.actorImages[typeIndex]);
                soldier.sprite = sprite;
            } else {
                Actor2 soldier = MapApiHandler.soldierArray[j];
                Sprite sprite = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
                soldier.sprite = sprite;
            }
            Actor2 soldier = MapApiHandler.soldierArray[j];
            soldier.setFrame(((Actor2) MapApiHandler.soldierArray[j]).state);
        }
    }

    /**
     * Each slot of goods and equips is a presence byte, then the item's kind byte and its data.
     * Goods use saveState and equips use saveDetails, matching loadItems. A null array is stored
     * as length 0, and each count int sits between its two arrays.
     */
    private static void saveItems(RecordDataStream out) throws IOException {
        // 保存物品数组 goods(ActorBase[])
        if (Bonuses.goods != null) {
            out.writeInt(Bonuses.goods.length);
            for (int i = 0; i < Bonuses.goods.length; i++) {
                if (Bonuses.goods[i] == null) {
                    out.writeByte(0);
                    continue;
                }
                out.writeByte(1);
                out.writeByte(Bonuses.goods[i].kind);
                Bonuses.goods[i].saveState(out);
            }

        } else {
            out.writeInt(0);
        }

        // 保存物品数量 goodsCount 与 goodsCounts(int[])
        out.writeInt(Bonuses.goodsCount);
        if (Bonuses.goodsCounts != null) {
            out.writeInt(Bonuses.goodsCounts.length);
            for (int j = 0; j < Bonuses.goodsCounts.length; j++)
                out.writeInt(Bonuses.goodsCounts[j]);

        } else {
            out.writeInt(0);
        }

        // 保存装备数组 equips(ActorBase[])
        if (Bonuses.equips != null) {
            out.writeInt(Bonuses.equips.length);
            for (int k = 0; k < Bonuses.equips.length; k++) {
                if (Bonuses.equips[k] == null) {
                    out.writeByte(0);
                    continue;
                }
                out.writeByte(1);
                out.writeByte(Bonuses.equips[k].kind);
                Bonuses.equips[k].saveDetails(out);
            }

        } else {
            out.writeInt(0);
        }

        // 保存装备数量 equipCount 与 equipCounts(int[])
        out.writeInt(Bonuses.equipCount);
        if (Bonuses.equipCounts != null) {
            out.writeInt(Bonuses.equipCounts.length);
            for (int l = 0; l < Bonuses.equipCounts.length; l++)
                out.writeInt(Bonuses.equipCounts[l]);

        } else {
            out.writeInt(0);
        }
    }

    /**
     * The kind byte picks the class. For goods, 0 makes an Item and 1 a ProgressState; for equips,
     * 2 makes an Item and 3 a ProgressState. Saved kind fields must hold these values so that each
     * slot has an object to read into.
     */
    private static void loadItems(RecordDataStream in) throws IOException {
        // All four arrays are cleared first, so a section stored with length 0 leaves its array
        // null.
        Bonuses.goods = null;
        Bonuses.goodsCounts = null;
        Bonuses.equips = null;
        Bonuses.equipCounts = null;
        int i = in.readInt();
        if (i != 0) {
            Bonuses.goods = new ActorBase[i];
            for (int j = 0; j < Bonuses.goods.length; ) {
                byte marker = in.readByte();
                if (marker == 1) {
                    marker = in.readByte();
                    if (marker == 0)
                        Bonuses.goods[j] = new Item();
                    else if (marker == 1)
                        Bonuses.goods[j] = new ProgressState();
                    Bonuses.goods[j].loadState(in);
                }
                // The index also moves on for empty slots, which keeps each item at its saved
                // position.
                j++;
            }

        }
        Bonuses.goodsCount = in.readInt();
        i = in.readInt();
        if (i != 0) {
            Bonuses.goodsCounts = new int[i];
            for (int k = 0; k < Bonuses.goodsCounts.length; k++)
                Bonuses.goodsCounts[k] = in.readInt();

        }
        i = in.readInt();
        if (i != 0) {
            Bonuses.equips = new ActorBase[i];
            for (int l = 0; l < Bonuses.equips.length; ) {
                byte marker = in.readByte();
                if (marker == 1) {
                    marker = in.readByte();
                    if (marker == 2)
                        Bonuses.equips[l] = new Item();
                    else if (marker == 3)
                        Bonuses.equips[l] = new ProgressState();
                    Bonuses.equips[l].loadDetails(in);
                }
                l++;
            }

        }
        Bonuses.equipCount = in.readInt();
        i = in.readInt();
        if (i != 0) {
            Bonuses.equipCounts = new int[i];
            for (int i1 = 0; i1 < Bonuses.equipCounts.length; i1++)
                Bonuses.equipCounts[i1] = in.readInt();

        }
    }

    /**
     * Serves script reads from whatever store recordStore currently holds. Names other than
     * readUTF, readInt and readBoolean are ignored without returning a value, and read errors are
     * printed with no value returned.
     */
    public final void callApi(ApiCall call, String name) {
        System.out.println((new StringBuffer()).append("rms callApi:").append(name).toString());
        if (name.equals("readUTF")) {
            try {
                call.returnString(recordStore.readUTF());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.equals("readInt")) {
            try {
                call.returnInt(recordStore.readInt());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.equals("readBoolean")) {
            try {
                call.returnBoolean(recordStore.readBoolean());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
