package unnamed;

import basic.BeginMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/*
 * Map and actor management, rendering, and API dispatch for one scene.
 */
public final class MapApiHandler extends Screen implements ApiHandler {
    public static TileMap camera;
    public static MapApiHandler instance;
    public static int cameraSpeed = 12000;
    public static int cameraSpeedY = 12000;
    private static Actor2[] allItems;
    private static Actor2 currentItem;
    public static Bonuses player;
    private static Vector npcs = new Vector();
    private static Vector actorList = new Vector();
    private static Vector enemyList = new Vector();
    public static Vector arrowList = new Vector();
    private static Vector queueList = new Vector();
    private static Vector blastList = new Vector();
    public static Vector extraItems = new Vector();
    private static Vector links = new Vector();
    public static Vector overlays;
    public static BattleUnit[] roles;
    public static Block[] soldierArray;
    public static int mode = 0;
    public static int spriteCount = 0;
    public static int[][] actions;
    public static int controlMode;
    private static int pending;
    private static NPC followTarget;
    private boolean viewTargetIsNew;
    private static ApiCall viewScript;
    private static int lastTick = 0;
    private static boolean viewPlayer = true;
    private static ApiCall moveScript;
    private static ApiCall teamScript;
    private static int counter;
    private static Sprite cachedSprite;
    private static int boxId;
    private static boolean controlEnabled;
    private static boolean lookChanged;
    private static Vector overlayList = new Vector();
    private int[][] viewPositions;
    private int cursorY;
    public static int playerSpeed = 6000;
    public static int playerSpeedY = 6000;
    private int frameCount;
    public static String mapName;
    public static int[][] teamTable;
    public int mapNameId = 0;
    private String mapNameText;
    private static int stepCounter = 0;
    public short mapFlag;
    private Image backImage;
    private Sprite backgroundSprite;
    private byte drawMode = 2;
    private static short spawnY;
    private static short spawnX;
    private static Sprite mainSprite;
    private static boolean running;
    private static byte randomDirX = 1;
    private static byte randomDirY = 1;
    public static boolean touchEnabled = true;
    public static boolean shieldOff = true;
    private int idleTimer = 99;
    public static boolean frozen = false;
    public static boolean teamStopped = false;
    private static boolean blastActive = false;
    private static String[] mapNameParts;

    /*
     * Runs one script API call by name, reading its arguments from the calling script.
     */
    public final void apiCall(ApiCall route, String name) {
        final String routeKey = name;
        System.out.println("mapDraw callApi:" + routeKey);
        if (routeKey.startsWith("api1")) {
            final String handler = routeKey;
            final ApiCall args = route;
            if (handler.equals("api1_setMapNameId")) {
                String v = args.readString();
                mapNameParts = GameUtil.splitString(v, ',');
            }
        } else if (routeKey.equals("addThree")) {           //增加
            int dir = route.readInt();
            spawnX = (short) route.readInt();
            spawnY = (short) route.readInt();
            String imgName = route.readString();
            String fileName = route.readString();
            if (mainSprite == null) {
                mainSprite = ResourceLoader.loadSprite(fileName, imgName);
            }
            if (dir > 0) {
                randomDirY = 1;
            } else {
                randomDirY = -1;
            }
            if (GameUtil.randomRangeAbs(0, 100) < 50) {
                randomDirX = 1;
            } else {
                randomDirX = -1;
            }
            running = true;

        } else if (routeKey.equals("upCar")) {
            int teams = route.readInt();
            System.out.println("index =" + teams);
            executeAction(teams);
        } else if (routeKey.equals("addMapTileTag")) {
            byte first = (byte) route.readInt();
            byte second = (byte) route.readInt();
            byte third = (byte) route.readInt();
            byte tagId = (byte) route.readInt();
            byte[] link = new byte[]{tagId, third, second, first};
            links.addElement(link);
        } else if (routeKey.equals("delMapTileTag")) {
            byte id = (byte) route.readInt();
            for (int i = 0; i < links.size(); i++) {
                byte[] tag = (byte[]) links.elementAt(i);
                if (tag[0] == id) {
                    links.removeElementAt(i);
                }
            }
        } else if (routeKey.equals("openSysMenu")) {
            eventHandler.handleEvent(1701, 0, 0, null);
        } else if (routeKey.equals("downCar")) {//下車
            int count;
            selectSoldier(count = route.readInt());
        } else if (routeKey.equals("downAllCar")) {//下全部车
            autoMoveAll();
        } else if (routeKey.equals("isUpCar")) {
            int index = route.readInt();
            boolean flag = false;
            if (index >= 0) {
                if (actions[index][0] == 0) {
                    flag = true;
                }
            } else {
                for (int j = 0; actions != null && j < actions.length; j++) {
                    if (actions[j][0] == 0) {
                        flag = true;
                    } else if (actions[j][0] == 1) {
                        flag = false;
                        break;
                    }
                }
            }
            route.returnBoolean(flag);
        } else if (routeKey.equals("getNpcNum")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getTileX());
            }
        } else if (routeKey.equals("getActionIndex")) {
            int id = route.readInt();
            NPC npc = findNpc(id);
            route.returnInt(npc.actionIndex);
        } else if (routeKey.equals("getNpcPosition")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getDirection());
            } else {
                byte res = 0;
                int id2, index;
                if (id >= 120) {
                    id2 = Actor.tankSlot(id);
                    res = roles[id2].getDirection();
                } else {
                    id2 = Actor.soldierSlot(id);
                    index = id2;

                    if (soldierArray[index].vehicleIndex != -1) {
                        res = roles[soldierArray[index].vehicleIndex].getDirection();
                    } else {
                        res = soldierArray[index].getDirection();
                    }
                }
                route.returnInt(res);
            }
        } else if (routeKey.equals("getActorX")) {
            int id;
            if ((id = route.readInt()) >= 100) {
                int res = 0;
                int index;
                if (id < 120) {
                    index = Actor.soldierIndex(id);

                    if (!soldierArray[index].inTeam && soldierArray[index].vehicleIndex != -1) {
                        res = roles[soldierArray[index].vehicleIndex].getPixelX() / 24;
                    } else {
                        res = soldierArray[index].getPixelX() / 24;
                    }
                } else {
                    index = Actor.tankSlot(id);

                    if (roles[index].inTeam) {
                        res = roles[index].getPixelX() / 24;
                    } else {
                        res = soldierArray[roles[index].driverIndex].getPixelX() / 24;
                    }
                }
                route.returnInt(res);
            }
        } else if (routeKey.equals("getPlayerX")) {
            int res = 0;
            res = player.getPixelX() / 24;
            route.returnInt(res);
        } else if (routeKey.equals("getPlayerY")) {
            int res = 0;
            res = player.getPixelY() / 24 - 1;
            route.returnInt(res);
        } else if (routeKey.equals("getNpcX")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getTileX());
            }
        } else if (routeKey.equals("getNpcY")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getTileY());
            }
        } else if (routeKey.equals("getActorY")) {
            int id;
            if ((id = route.readInt()) >= 100) {
                int res = 0;
                int index;
                if (id < 120) {
                    index = Actor.soldierIndex(id);

                    if (!soldierArray[index].inTeam && soldierArray[index].vehicleIndex != -1) {
                        res = roles[soldierArray[index].vehicleIndex].getPixelY() / 24 - 1;
                    } else {
                        res = soldierArray[index].getPixelY() / 24 - 1;
                    }
                } else {
                    index = Actor.tankSlot(id);

                    if (roles[index].inTeam) {
                        res = roles[index].getPixelY() / 24 - 1;
                    } else {
                        res = soldierArray[roles[index].driverIndex].getPixelY() / 24 - 1;
                    }
                }
                route.returnInt(res);
            }
        } else if (routeKey.equals("linkTeamPos")) {
            linkSteps();
            lineUpTeam();
        } else if (routeKey.equals("getMapID")) {
            route.returnInt(indexOfName(camera.mapName));
        } else if (routeKey.equals("existNpc")) {
            int id = route.readInt();
            int type = route.readInt();
            boolean exist = false;
            switch (type) {
                case 0: {
                    for (int i = 0; i < allItems.length; i++) {
                        if (((NPC) allItems[i]).npcId == id && ((NPC) allItems[i]).npcType == 0) {
                            exist = true;
                            break;
                        }
                    }
                    break;
                }
                case 1:
                    for (int i = 0; i < Actor.soldierIds.length; i++) {
                        if (id == Actor.soldierIds[i]) {
                            exist = true;
                            break;
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < Actor.tankIds.length; i++) {
                        if (id == Actor.tankIds[i]) {
                            exist = true;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            route.returnBoolean(exist);
        } else if (routeKey.equals("sayAt")) {
            SpeechBubble.typing = true;
            SpeechBubble.anchored = true;
            SpeechBubble.speed = 0;
            SpeechBubble.tickCounter = 0;
            apiCall(route, "say");
        } else if (routeKey.equals("say")) {
            route.readInt();
            route.readInt();
            SpeechBubble.mode = route.readInt();
            int look = route.readInt();
            String info = route.readString();
            int index;
            SpeechBubble.speakerId = index = route.readInt();
            if (index < 100) {
                if (index > 0 && look > -1) {
                    NPC npc;
                    if ((npc = findNpc(index)) == null) {
                        DebugLog.print("setNpcLook id wrong:" + index);
                        return;
                    }
                    lookChanged = true;
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    npc.lookSprite = sprite;
                    npc.setLook(look);
                }
                SpeechBubble.typing = false;
                BeginMidlet.pendingScript = route;
                route.setBlocking(false);
                BeginMidlet.getCanvas().showDialog(info);
                return;
            }
            if ((index = Actor.soldierIndex(index)) != -1 && look > -1) {
                lookChanged = true;
                if (soldierArray[index].vehicleIndex == -1) {
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldierArray[index].lookSprite = sprite;
                    soldierArray[index].setLook(look);
                } else {
                    lookChanged = true;
                    SpeechBubble.speakerId = roles[soldierArray[index].vehicleIndex].roleId;
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    roles[soldierArray[index].vehicleIndex].lookSprite = sprite;
                    roles[soldierArray[index].vehicleIndex].setLook(look);
                }
            }
            BeginMidlet.pendingScript = route;
            route.setBlocking(false);
            BeginMidlet.getCanvas().showDialog(info);
        } else if (routeKey.equals("delNpc")) {
            int id = route.readInt();
            int id2 = route.readInt();
            switch (id2) {
                case 0:
                    removeNpc(id);
                    resetNpcArray();
                    break;
                case 1: {
                    Block[] oldSoldierArray;
                    int[][] oldActions;
                    int index = -1;
                    boolean found = false;
                    for (int i = 0; i < soldierArray.length; i++) {
                        if (id == soldierArray[i].getId()) {
                            found = true;
                            index = i;
                            break;
                        }
                    }
                    if (!found) {
                        break;
                    }
                    if (soldierArray.length <= 1) {
                        soldierArray = null;
                    } else {
                        oldSoldierArray = soldierArray;
                        oldActions = actions;
                        soldierArray = new Block[soldierArray.length - 1];
                        actions = new int[actions.length - 1][actions[0].length];
                        if (index == 0) {
                            System.arraycopy(oldSoldierArray, index + 1, soldierArray, 0, oldSoldierArray.length - 1);
                            System.arraycopy(oldActions, 0, actions, 0, oldActions.length - 1);
                            if (actions[0][0] == 1) {
                                player = soldierArray[0];
                            }
                        } else if (index == oldSoldierArray.length - 1) {
                            System.arraycopy(oldSoldierArray, 0, soldierArray, 0, oldSoldierArray.length - 1);
                            System.arraycopy(oldActions, 0, actions, 0, oldActions.length - 1);
                        } else {
                            System.arraycopy(oldSoldierArray, 0, soldierArray, 0, index);
                            System.arraycopy(oldSoldierArray, index + 1, soldierArray, index, oldSoldierArray.length - index - 1);
                            System.arraycopy(oldActions, 0, actions, 0, oldActions.length - 1);
                            if (actions[0][0] == 1) {
                                player = soldierArray[0];
                            }
                        }
                        if (mode > 0) {
                            mode--;
                        }
                        updateShield();
                    }
                    resetNpcArray();
                    break;
                }
                case 2: { //role
                    BattleUnit[] oldRoles;
                    int index = -1;
                    boolean found = false;
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        if (id == roles[i].getId()) {
                            found = true;
                            index = i;
                            break;
                        }
                    }
                    if (!found) {
                        break;
                    }
                    oldRoles = roles;
                    roles[index].sprite.release();
                    roles[index].clearEquipment();
                    roles[index] = null;
                    if (spriteCount > 0) {
                        spriteCount--;
                    }
                    if (oldRoles.length == 1) {
                        roles = null;
                    } else {
                        roles = new BattleUnit[oldRoles.length - 1];
                        if (index == 0) {
                            System.arraycopy(oldRoles, index + 1, roles, 0, oldRoles.length - 1);
                        } else if (index == oldRoles.length - 1) {
                            System.arraycopy(oldRoles, 0, roles, 0, oldRoles.length - 1);
                        } else {
                            System.arraycopy(oldRoles, 0, roles, 0, index);
                            System.arraycopy(oldRoles, index + 1, roles, index, oldRoles.length - index - 1);
                        }
                    }
                    resetNpcArray();
                    break;
                }
                default:
                    break;
            }
        } else if (routeKey.equals("hideNpc")) {
            boolean hide = route.readBoolean();
            int id = route.readInt();
            int index = route.readInt();

            switch (index) {
                case 0: {
                    int count = npcs.size();
                    for (int i = 0; i < count; i++) {
                        NPC npc = (NPC) npcs.elementAt(i);
                        if (npc.npcId == id && npc.npcType == 0) {
                            npc.visible = !hide;
                            break;
                        }
                    }
                    break;
                }
                case 1:
                    for (int i = 0; actions != null && i < actions.length; i++) {
                        switch (actions[i][0]) {
                            case 0:
                                if (roles[actions[i][1]].driverIndex != -1) {
                                    if (soldierArray[roles[actions[i][1]].driverIndex].getId() == id) {
                                        roles[actions[i][1]].visible = !hide;
                                    }
                                } else {
                                    roles[actions[i][1]].visible = !hide;
                                }
                                break;
                            case 1:
                                if (soldierArray[actions[i][1]].getId() == id) {
                                    soldierArray[actions[i][1]].visible = !hide;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        if (roles[i].getId() == id) {
                            roles[i].visible = !hide;
                            break;
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < soldierArray.length; i++) {
                        if (soldierArray[i].getId() == id) {
                            if (soldierArray[i].vehicleIndex != -1) {
                                roles[soldierArray[i].vehicleIndex].visible = !hide;
                            } else {
                                soldierArray[i].visible = !hide;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (routeKey.equals("setActorSite")) {
            short dir = (short) route.readInt();
            short fw_back = (short) route.readInt();
            short r = (short) route.readInt();
            short index = (short) route.readInt(); //action index
            short Id = (short) route.readInt();
            int baseX = 0, baseY = 0;
            switch (actions[index][0]) {
                case 0:
                    baseX = roles[actions[index][1]].getTileX();
                    baseY = roles[actions[index][1]].getTileY();
                    break;
                case 1:
                    baseX = soldierArray[actions[index][1]].getTileX();
                    baseY = soldierArray[actions[index][1]].getTileY();
                    break;
                default:
                    break;
            }
            for (int i = 0; i < soldierArray.length; i++) {
                if (soldierArray[i].getId() == Id) {
                    Block soldier = soldierArray[i];
                    soldier.visible = true;
                    soldier.setTile(baseX + r, baseY + fw_back);
                    soldier.setHomeTile(baseX + r, baseY + fw_back);
                    soldier.setAction(dir);
                    break;
                }
            }
        } else if (routeKey.equals("getGoodsNum")) {
            int id = route.readInt();
            int type = route.readInt();
            int result = 0;
            switch (type) {
                case 0:
                case 1:
                    result = Bonuses.countGoods(id);
                    break;
                case 2:
                case 3:
                    result = Bonuses.countEquipGoods(id);
                    break;
                default:
                    break;
            }
            route.returnInt(result);
        } else if (routeKey.equals("addGoods")) {
            boolean have = false;
            if (have = route.readBoolean()) {
                BeginMidlet.pendingScript = route;
                route.setBlocking(false);
            }

            int color = route.readInt();
            int id = route.readInt();
            int amount = route.readInt();
            giveReward(amount, id, color, (short) 0, have);
        } else if (routeKey.equals("addGoodsLv")) {
            boolean have = false;
            if ((have = route.readBoolean())) {
                BeginMidlet.pendingScript = route;
                route.setBlocking(false);
            }
            int color = route.readInt();
            int lv = route.readInt();
            int id = route.readInt();
            int amount = route.readInt();
            giveReward(amount, id, lv, (short) color, have);
        } else if (routeKey.equals("delGoods")) {
            int count = route.readInt();
            int goodsId = route.readInt();
            int itemtype = route.readInt();
            int index = -1;
            switch (itemtype) {
                case 0:
                case 1:
                    for (int i = 0; i < Bonuses.goods.length; i++) {
                        if (Bonuses.goods[i] != null
                                && Bonuses.goods[i].goodsId == goodsId
                                && Bonuses.goodsCounts[i] >= count) {
                            index = i;
                        }
                    }
                    if (index != -1) {
                        for (int i = 0; i < count; i++) {
                            Bonuses.removeGoods(index);
                        }
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < Bonuses.equips.length; i++) {
                        if (Bonuses.equips[i] != null
                                && Bonuses.equips[i].goodsId == goodsId
                                && Bonuses.equipCounts[i] <= count) {
                            index = i;
                        }
                    }
                    if (index != -1) {
                        for (int i = 0; i < count; i++) {
                            Bonuses.removeEquip(index);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (routeKey.equals("clearGoods")) {
            Bonuses.goodsCount = 0;
            Bonuses.equipCount = 0;
            Bonuses.goods = null;
            Bonuses.goodsCounts = null;
            Bonuses.equips = null;
            Bonuses.equipCounts = null;
            Bonuses.goods = new ActorBase[99];
            Bonuses.goodsCounts = new int[99];
            Bonuses.equips = new ActorBase[99];
            Bonuses.equipCounts = new int[99];
        } else if (routeKey.equals("showMapName")) {
            mapNameId = route.readInt();
            mapNameText = route.readString();
        } else if (routeKey.equals("appendTkActor")) {
            int y = route.readInt();
            int x = route.readInt();
            int look = route.readInt();
            int dir = route.readInt();
            spriteCount++;
            int index = findIndex(look, Actor.tankIds);
            if (roles == null) {
                roles = new BattleUnit[spriteCount];
                roles[0] = new BattleUnit(1);
                roles[0].setSlot(0, 2);
                roles[0].setTypeId(Actor.tankIds[index]);
                roles[0].initAttributes();
                Sprite sprite = ResourceLoader.loadSprite(Actor.tankSprites[index], Actor.tankImages[index]);
                roles[0].sprite = sprite;
                roles[0].mapName = camera.mapName;
                roles[0].setPosition(x * 24 + 12, (y + 1) * 24);
                roles[0].setAction(dir);
                roles[0].setTile(x, y);
                roles[0].setHomeTile(x, y);
                roles[0].typeIndex = index;
                resetNpcArray();
            } else {
                BattleUnit npc = new BattleUnit(1);
                BattleUnit[] copy = roles;
                npc.setSlot(spriteCount - 1, 2);
                npc.setTypeId(Actor.tankIds[index]);
                npc.initAttributes();
                Sprite sprite = ResourceLoader.loadSprite(Actor.tankSprites[index], Actor.tankImages[index]);
                npc.sprite = sprite;
                npc.mapName = camera.mapName;
                npc.setPosition(x * 24 + 12, (y + 1) * 24);
                npc.setAction(dir);
                npc.typeIndex = index;
                npc.setTile(x, y);
                npc.setHomeTile(x, y);
                roles = new BattleUnit[copy.length + 1];
                System.arraycopy(copy, 0, roles, 0, copy.length);
                roles[copy.length] = null;
                roles[copy.length] = npc;
                resetNpcArray();
            }
        } else if (routeKey.equals("moveDrTKTo")) {//移动
            apiCall(route, "moveTKTo");
        } else if (routeKey.equals("moveTKTo")) {
            int y = route.readInt();
            int x = route.readInt();
            String mapId = route.readString();
            int UnitId = route.readInt();
            int look = route.readInt();
            int index = -1;
            if (UnitId > 0) {
                for (int i = 0; i < roles.length; i++) {
                    if (roles[i].inTeam || roles[i].getId() != UnitId) {
                        continue;
                    }
                    index = i;
                    break;
                }
                if (index == -1) {
                    return;
                }
                roles[index].mapName = mapId;
                roles[index].setTile(x, y);
                roles[index].setPosition(x * 24 + 12, (y + 1) * 24);
                roles[index].setHomeTile(x, y);
                roles[index].setAction(look);
            } else {
                for (int i = 0; i < roles.length; i++) {
                    if (roles[i].inTeam) {
                        continue;
                    }
                    roles[i].mapName = mapId;
                    roles[i].setTile(x + i, y);
                    roles[i].setPosition(x * 24 + 12 + i * 24, (y + 1) * 24);
                    roles[i].setHomeTile(x + i, y);
                    roles[i].setAction(look);
                }
            }
        } else if (routeKey.equals("resetNpcArray")) {
            resetNpcArray();
        } else if (routeKey.equals("removeTeam")) {//移出队伍
            int id;
            id = route.readInt();
            removeOrphanAction();

            selectSoldier(id);
            for (int i = 0; teamTable != null && i < teamTable.length; i++) {
                if (teamTable[i][0] == id) {
                    teamTable[i][1] = actions[id][0];
                    teamTable[i][2] = actions[id][1];
                    removeFromTeam(id);
                    updateShield();
                    return;
                }
            }
            if (teamTable == null) {
                teamTable = new int[1][3];
            } else {
                int[][] oldTeamTable = teamTable;
                teamTable = new int[oldTeamTable.length + 1][3];
                System.arraycopy(oldTeamTable, 0, teamTable, 0, oldTeamTable.length);
            }
            teamTable[teamTable.length - 1][0] = id;
            teamTable[teamTable.length - 1][1] = actions[id][0];
            teamTable[teamTable.length - 1][2] = actions[id][1];
            removeFromTeam(id);
            updateShield();
        } else if (routeKey.equals("addTeam")) {//加到队伍
            int id = route.readInt();
            removeOrphanAction();
            for (int i = 0; i < teamTable.length; i++) {
                int x = teamTable[i][2];
                if (id == soldierArray[x].getId()) {
                    instance.addToTeam(teamTable[i][1], teamTable[i][2]);
                    break;
                }
            }
            updateShield();
        } else if (routeKey.equals("appendActor")) {
            int id = route.readInt();
            mode++;
            int index = findIndex(id, Actor.soldierIds);

            if (soldierArray == null) {
                soldierArray = new Block[mode];
                soldierArray[0] = new Block(Actor.soldierIds[index]);
                soldierArray[0].setSlot(0, 1);
                soldierArray[0].setTypeId(Actor.soldierIds[index]);
                soldierArray[0].initAttributes();
                Sprite sprite = ResourceLoader.loadSprite(Actor.soldierSprites[index], Actor.soldierImages[index]);
                soldierArray[0].sprite = sprite;
                soldierArray[0].inTeam = true;
                soldierArray[0].mapName = camera.mapName;
                soldierArray[0].typeIndex = index;
                if (BeginMidlet.playerName != null) {
                    soldierArray[0].displayName = BeginMidlet.playerName.toString();
                }

                instance.addToTeam(1, 0);
                resetNpcArray();
            } else {
                removeOrphanAction();
                Block npc = new Block(Actor.soldierIds[index]);
                npc.setSlot(mode - 1, 1);
                npc.setTypeId(Actor.soldierIds[index]);
                npc.initAttributes();
                Sprite sprite = ResourceLoader.loadSprite(Actor.soldierSprites[index], Actor.soldierImages[index]);
                npc.sprite = sprite;
                npc.mapName = camera.mapName;
                Block[] oldSoldierArray = soldierArray;
                soldierArray = new Block[soldierArray.length + 1];
                System.arraycopy(oldSoldierArray, 0, soldierArray, 0, oldSoldierArray.length);
                soldierArray[oldSoldierArray.length] = null;
                soldierArray[oldSoldierArray.length] = npc;

                instance.addToTeam(1, npc.npcId);

                int Nindex = mode - 1;
                soldierArray[Nindex].inTeam = true;
                soldierArray[Nindex].setPosition(soldierArray[Nindex - 1].getPixelX(), soldierArray[Nindex - 1].getPixelY());
                soldierArray[Nindex].setTile(soldierArray[Nindex - 1].getTileX(), soldierArray[Nindex - 1].getTileY());
                soldierArray[Nindex].typeIndex = index;
                resetNpcArray();
                lineUpTeam();
            }
            updateShield();
        } else if (routeKey.equals("resumeRoleHP")) {//补血
            updateSprites();
        } else if (routeKey.equals("resumeTankSX")) {
            int index;
            index = route.readInt();
            applyStateMask(index);
        } else if (routeKey.equals("addArrow")) {
            int dir = route.readInt();
            int y = route.readInt();
            int x = route.readInt();

            Blast blast = new Blast();
            blast.setPosition(x * 24 + 12, (y + 1) * 24);
            Sprite sprite = ResourceLoader.loadSprite("/role/arrow.sprite", "/role/arrow.png");
            blast.sprite = sprite;
            blast.setAction(dir);
            arrowList.addElement(blast);
        } else if (routeKey.equals("addTarget")) {
            int id = route.readInt();
            int dir = route.readInt();
            int y = route.readInt();
            int x = route.readInt();
            Blast blast = new Blast(id);
            blast.setPosition(x * 24 + 12, (y + 1) * 24);
            Sprite sprite = ResourceLoader.loadSprite("/role/renwubiaoshi.sprite", "/role/renwubiaoshi.png");
            blast.sprite = sprite;
            blast.setAction(dir);
            queueList.addElement(blast);
        } else if (routeKey.equals("delTarget")) {
            int id = route.readInt();
            for (int i = 0; i < queueList.size(); i++) {
                Blast blast = (Blast) queueList.elementAt(i);
                if (blast.targetId == id) {
                    queueList.removeElementAt(i);
                    break;
                }
            }
        } else if (routeKey.equals("setFocusToSite")) {
            pending = 3;
            // tile at the centre of the current view
            int stx = (camera.viewX + (Screen2.screenWidth >> 1)) / 24;
            int sty = (camera.viewY + (Screen2.screenHeight >> 1)) / 24;
            boolean loc = route.readBoolean();
            int starty = route.readInt();
            int startx = route.readInt();
            if (loc) {
                ApiCall.moveSmoothly = true;
            }
            int offsetx = startx - stx;
            int offsety = starty - sty;
            int x1 = camera.viewX / 24 + offsetx;
            int y1 = camera.viewY / 24 + offsety;
            if (x1 < 0) {
                x1 = 0;
            } else if ((x1 + camera.getViewWidth() / 24) > camera.getColumns()) {
                x1 = camera.getColumns() - camera.getViewWidth() / 24;
            }
            if (y1 < 0) {
                y1 = 0;
            } else if ((y1 + camera.getViewHeight() / 24) > camera.getRows()) {
                y1 = camera.getRows() - camera.getViewHeight() / 24;
            }
            viewPositions[cursorY % viewPositions.length][0] = x1;
            viewPositions[cursorY % viewPositions.length][1] = y1;
            cursorY++;
        } else if (routeKey.equals("setWindowPosition")) {
            int y = route.readInt();
            int x = route.readInt();
            if (camera != null) {
                camera.setViewPosition(x, y);
            }
        } else if (routeKey.equals("addBox")) {
            addNpcLabel(route, "/role/box.sprite", "/role/box.png");
        } else if (routeKey.equals("addSpecialBox")) {
            addNpcLabel(route, "/role/mbox.sprite", "/role/mbox.png");
        } else if (routeKey.equals("openBox")) {
            int id;
            BoxActor boxs;
            id = route.readInt();
            BoxStore.openBox(id);
            if ((boxs = findBox(id)) != null) {
                boxs.setState(1);
            } else {
                DebugLog.print("openBox :" + id + "没有找到");
            }
        } else if (routeKey.equals("closeBox")) {
            int id;
            BoxActor boxs;
            id = route.readInt();
            BoxStore.closeBox(id);
            if ((boxs = findBox(id)) != null) {
                boxs.setState(0);
            } else {
                DebugLog.print("openBox :" + id + "没有找到");
            }
        } else if (routeKey.equals("addRock")) {
            int y = route.readInt();
            int x = route.readInt();
            String imgName = route.readString();
            int id = route.readInt();
            if (BoxStore.isBoxOpen(id)) {
                return;
            }
            BoxActor boxs = new BoxActor(id);
            boxs.setTile(x, y);
            boxs.scriptPath = "" + imgName;
            boxs.callerScript = route;
            ApiCall script = ResourceLoader.loadScript("" + imgName, boxs);
            boxs.script = script;
            boxs.run("main");
        } else if (routeKey.equals("openRock")) {
            int id;
            BoxActor b;
            id = route.readInt();
            BoxStore.openBox(id);
            if ((b = findBox(id)) != null) {
                b.callerScript = route;
                b.apiCall(route, "openRock");
            } else {
                DebugLog.print("openBox :" + id + "没有找到");
            }
        } else if (routeKey.equals("delRock")) {
            int id;
            id = route.readInt();
            System.out.println("del Rock  id=" + id);
            removeRock(id);
        } else if (routeKey.equals("setMapView")) {
            int row = route.readInt();
            int viewX = route.readInt() * 24 + 12 - Screen2.screenWidth / 2;
            int viewY = Math.min(row * 24 + 12 - Screen2.screenHeight / 2, camera.getRows() * 24 - Screen2.screenHeight);
            camera.setViewPosition(viewX, viewY);
            pending = 0;
        } else if (routeKey.equals("addNpc")) {
            int y = route.readInt();
            int x = route.readInt();
            String name2 = route.readString();
            int id = route.readInt();
            route.setBlocking(false);
            NPC npc = new NPC();
            npc.setSlot(id, 0);
            npc.setTile(x, y);
            npc.setPosition(x * 24 + 12, (y + 1) * 24);
            npc.callerScript = route;
            ApiCall script = ResourceLoader.loadScript("" + name2, npc);
            npc.script = script;
            npc.run("main");
        } else if (routeKey.equals("addEnemy")) {
            int y = route.readInt();
            int x = route.readInt();
            String name2 = route.readString();
            int id = route.readInt();
            EnemyNpc enemy = new EnemyNpc();
            enemy.setId(id);
            enemy.setTile(x, y);
            enemy.setHomeTile(x, y);
            enemy.setPosition(x * 24 + 12, (y + 1) * 24);
            enemy.setScript(ResourceLoader.loadScript("" + name2, enemy));
            enemy.run("main");
        } else if (routeKey.equals("delEnemy")) {
            int id = route.readInt();
            int len = enemyList.size();
            for (int i = 0; i < len; i++) {
                EnemyNpc npc = (EnemyNpc) enemyList.elementAt(i);
                if (npc.getId() == id) {
                    enemyList.removeElementAt(i);
                    resetNpcArray();
                    break;
                }
            }
        } else if (routeKey.equals("getBoxId")) {
            route.returnInt(boxId);
        } else if (routeKey.equals("setViewToNpc")) {
            boolean visible = route.readBoolean();
            int id = route.readInt();
            NPC npc = null;
            int x = 0, y = 0;
            boolean find = false;
            if (id == -1) {
                y = route.readInt();
                x = route.readInt();
                npc = new NPC();
                npc.setTile(x, y);
                npc.setPosition(x * 24 + 12, (y + 1) * 24);
                find = true;
            } else {
                if ((npc = findNpc(id)) == null) {
                    DebugLog.print("setViewToNpc id 错误：" + id);
                    return;
                }
            }
            boolean visible2 = find;
            NPC npc2 = npc;
            followTarget = npc2;
            MapApiHandler map = this;
            map.viewTargetIsNew = visible2;
            startViewFocus(visible, 2, route);
        } else if (routeKey.equals("setViewToSoldier")) {
            boolean visible = route.readBoolean();
            int id = route.readInt();
            lastTick = Actor.soldierIndex(id);
            viewPlayer = false;
            startViewFocus(visible, 1, route);
        } else if (routeKey.equals("setViewToPlayer")) {
            boolean visible = route.readBoolean();
            int id = route.readInt();
            lastTick = id;
            viewPlayer = true;
            startViewFocus(visible, 1, route);
        } else if (routeKey.equals("setActorAction")) {
            int id = 0;
            if ((id = route.readInt()) >= 0 && id < actions.length) {
                int pos = actions[id][1];
                if (actions[id][0] == 0) {
                    roles[pos].apiCall(route, "setAction");
                } else if (actions[id][0] == 1) {
                    soldierArray[pos].apiCall(route, "setAction");
                }
            }
        } else if (routeKey.equals("setSoldierAction")) {
            int id = route.readInt();
            soldierArray[Actor.soldierIndex(id)].apiCall(route, "setAction");
        } else if (routeKey.equals("setNpcAction")) {
            setNpc(route, "setAction", false);
        } else if (routeKey.equals("setNpcRect")) {
            setNpc(route, "setRect", false);
        } else if (routeKey.equals("setNpcPlay")) {
            setNpc(route, "playAction", true);
        } else if (routeKey.equals("setNpcRoute")) {
            setNpc(route, "setRoute", false);
        } else if (routeKey.equals("setNpcPass")) {
            setNpc(route, "setPass", false);
        } else if (routeKey.equals("setControl")) {
            boolean control = false;
            if (control = route.readBoolean()) {
                controlEnabled = true;
                controlMode = 1;
                pending = 1;
                lastTick = 0;
            } else {
                controlEnabled = false;
            }
        } else if (routeKey.equals("loadMap")) {
            touchEnabled = true;
            EnemyNpc.debugMode = true;
            Screen2.transitionActive = false;
            mapName = route.readString();
            if (mapName.startsWith("/map")) {
                mapName = mapName.substring(4, mapName.length());
            }
            clearLists();
            loadMap(mapName + "");
            if (actions != null) {
                for (int i = 0, l = actions.length; i < l; i++) {
                    int type = actions[i][0];
                    int index = actions[i][1];
                    switch (type) {
                        case 0:
                            roles[index].mapName = camera.mapName;
                            break;
                        case 1:
                            soldierArray[index].mapName = camera.mapName;
                            break;
                        default:
                            break;
                    }
                }
            }
            this.active = false;
        } else if (routeKey.equals("setMapShow")) {
            this.active = true;
            visible = true;
        } else if (routeKey.equals("setNpcTo")) {
            int y = route.readInt();
            int x = route.readInt();
            int id = route.readInt();
            NPC npc;
            (npc = findNpc(id)).setTile(x, y);
            npc.setHomeTile(x, y);
            npc.setPosition(x * 24 + 12, (y + 1) * 24);
        } else if (routeKey.equals("setActorTo")) {
            int id = 0;
            int y = route.readInt();
            int x = route.readInt();
            if ((id = route.readInt()) >= actions.length) {
                return;
            }
            switch (actions[id][0]) {
                case 0:
                    roles[actions[id][1]].moveToTile(x, y);
                    break;
                case 1:
                    soldierArray[actions[id][1]].moveToTile(x, y);
                    break;
                default:
                    return;
            }
        } else if (routeKey.equals("setPlayerTo")) {
            int y = route.readInt();
            int x = route.readInt();
            if (player != null) {
                player.setTile(x, y);
                player.setHomeTile(x, y);
                player.setPosition(x * 24 + 12, (y + 1) * 24);
            }
        } else if (routeKey.equals("setRoleTo")) {
            int dir = route.readInt();
            int y = route.readInt();
            int x = route.readInt();
            int type = route.readInt();
            int id = route.readInt();
            switch (type) {
                case 0:
                    int eindex = Actor.tankIndex(id);
                    if (eindex < roles.length && roles[eindex] != null) {
                        if (roles[eindex].mapName.equals(camera.mapName)) {
                            roles[eindex].setTile(x, y);
                            roles[eindex].setPosition(x * 24 + 12, (y + 1) * 24);
                            roles[eindex].setAction(dir);
                        }
                    }
                    break;
                case 1:
                    eindex = Actor.soldierIndex(id);
                    if (eindex < soldierArray.length && soldierArray[eindex] != null) {
                        soldierArray[eindex].setTile(x, y);
                        soldierArray[eindex].setPosition(x * 24 + 12, (y + 1) * 24);
                        soldierArray[eindex].setAction(dir);
                    }
                    break;
                default:
                    break;
            }
        } else if (routeKey.equals("setPlayerAction")) {
            int id = route.readInt();
            player.setAction(id);
        } else if (routeKey.equals("toLand")) {
            if (player.rideMode != 0) {
                player.rideMode = 0;
                int frame = player.actionIndex;
                Image image = loadImage("/role/actor1.png");
                Sprite sprite = ResourceLoader.loadSprite("/role/actor1.sprite", image);
                player.sprite = sprite;
                player.sprite.setAction(frame);
            }
        } else if (routeKey.equals("setActorRoute")) {
            int i = 0;
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            if (index >= 0 && index < actions.length) {
                i = index;
                if (actions[i][0] == 0) {
                    System.out.println("route =" + path);
                    roles[actions[i][1]].setRoute(loc, path, route);

                } else if (actions[i][0] == 1) {
                    soldierArray[actions[i][1]].setRoute(loc, path, route);
                }
                return;
            }
            DebugLog.print("setActorAction index1 :" + index);
            DebugLog.print("setActorAction wrong:" + index);
        } else if (routeKey.equals("setTKRoute")) {
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            roles[Actor.tankIndex(index)].setRoute(loc, path, route);
        } else if (routeKey.equals("setSoldierRoute")) {
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            if (soldierArray[Actor.soldierIndex(index)].vehicleIndex != -1) {
                roles[soldierArray[Actor.soldierIndex(index)].vehicleIndex].setRoute(loc, path, route);
            } else {
                soldierArray[Actor.soldierIndex(index)].setRoute(loc, path, route);
            }
        } else if (routeKey.equals("setPlayerRoute")) {
            player.apiCall(route, "setRoute");
        } else if (routeKey.equals("moveTeamTo")) {//移动
            int id = route.readInt();
            boolean loc = route.readBoolean();
            int y = route.readInt();
            int x = route.readInt();
            int p1 = player.getTileX() - x;
            int p2 = player.getTileY() - y;
            String left = p1 == 0 ? "" : p1 > 0 ? "L" : "R";
            String up = p2 == 0 ? "" : p2 > 0 ? "U" : "D";
            String path;
            if ((p1 != 0 && p2 != 0)) {
                path = left + Math.abs(p1) + up + Math.abs(p2);
            } else {
                if (p1 != 0) {
                    path = left + Math.abs(p1);
                } else {
                    path = up + Math.abs(p2);
                }
            }
            if (path != null && path != "") {
                playSteps(loc, path, id, route);
            }
        } else if (routeKey.equals("setTeamRouteBy")) {
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            playSteps(loc, path, index, route);
        } else if (routeKey.equals("setTeamRoute")) {
            boolean loc = route.readBoolean();
            String path = route.readString();
            playSteps(loc, path, -1, route);
        } else if (routeKey.equals("setNpcLook")) {
            int index = route.readInt();
            int id = route.readInt();
            NPC npc;
            if ((npc = findNpc(id)) == null) {
                DebugLog.print("setNpcLook id wrong:" + id);
                return;
            }
            lookChanged = true;
            Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
            npc.lookSprite = sprite;
            npc.setLook(index);
        } else if (routeKey.equals("closeNpcLook")) {
            NPC npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                DebugLog.print("closeNpcLook id wrong:" + id);
                return;
            }
            Sprite sprite = null;
            npc.lookSprite = sprite;
        } else if (routeKey.equals("setPlayerLook")) {
            int id = route.readInt();
            if (player != null) {
                Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                player.lookSprite = sprite;
                player.setLook(id);
            }
        } else if (routeKey.equals("setActorLook")) {
            int id = route.readInt();
            int index = route.readInt();
            int i = actions[index][1];
            if (index >= 0 && index < actions.length) {
                if (actions[index][0] == 0) {
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    roles[i].lookSprite = sprite;
                    roles[i].setLook(id);
                } else if (actions[index][0] == 1) {
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldierArray[i].lookSprite = sprite;
                    soldierArray[i].setLook(id);
                }
            }
        } else if (routeKey.equals("closePlayerLook")) {
            if (player != null) {
                Sprite sprite = null;
                player.lookSprite = sprite;
            }
        } else if (routeKey.equals("closeActorLook")) {
            int index = route.readInt();
            if (index < actions.length) {
                int i = actions[index][1];
                if (actions[index][0] == 0) {
                    Sprite sprite = null;
                    roles[i].lookSprite = sprite;
                } else if (actions[index][0] == 1) {
                    Sprite sprite = null;
                    soldierArray[i].lookSprite = sprite;
                }
            }
        } else if (routeKey.equals("addScriptTile")) {
            int y = route.readInt();
            int x = route.readInt();
            String itemImgPath = route.readString();
            ObjectEntry item = new ObjectEntry(this, "" + itemImgPath, x, y);
            overlayList.addElement(item);
        } else if (routeKey.equals("delectScriptTile")) {
            String name2 = route.readString();
            removeScriptTile("" + name2);
        } else if (routeKey.equals("hideEnemy")) {
            rebuildItemList();
        } else if (routeKey.equals("showEnemy")) {
            resetNpcArray();
        } else if (routeKey.equals("moveNpcTo")) { //移动
            NPC npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                DebugLog.print("moveNpcTo id wrong:" + id);
                return;
            }
            npc.apiCall(route, "moveTo");
        } else if (routeKey.equals("movePlayerTo")) {
            player.apiCall(route, "moveTo");
        } else if (routeKey.equals("moveActorTo")) {
            int type = route.readInt();
            boolean loc = route.readBoolean();
            int y = route.readInt();
            int x = route.readInt();
            int id = route.readInt();
            if (actions[id][0] == 0) {
                roles[actions[id][1]].moveTo(x, y, loc, type, route);
            } else if (actions[id][0] == 1) {
                soldierArray[actions[id][1]].moveTo(x, y, loc, type, route);
            }
        } else if (routeKey.equals("setActorDispose")) {
            int secondType = route.readInt();
            int thirdType = route.readInt();
            int mainType = route.readInt();
            int secondDy = route.readInt();
            int secondDx = route.readInt();
            int thirdDy = route.readInt();
            int thirdDx = route.readInt();
            int mainDy = route.readInt();
            int mainDx = route.readInt();
            int second = route.readInt();
            int third = route.readInt();
            int id = route.readInt();
            int index = actions[id][1];
            int sourceCx = 0;
            int sourceCy = 0;

            if (actions[id][0] == 0) {
                sourceCx = roles[index].getTileX() + mainDx;
                sourceCy = roles[index].getTileY() + mainDy;
                roles[index].moveTo(sourceCx, sourceCy, false, mainType, route);
            } else if (actions[id][0] == 1) {
                sourceCx = soldierArray[index].getTileX() + mainDx;
                sourceCy = soldierArray[index].getTileY() + mainDy;
                soldierArray[index].moveTo(sourceCx, sourceCy, false, mainType, route);
            }
            // the last actor that moves is the one that blocks the script
            boolean pass = true;
            if (second >= 0 && second < actions.length) {
                int cx1 = sourceCx + secondDx;
                int cy1 = sourceCy + secondDy;
                int slot = actions[second][1];
                if (actions[second][0] == 0) {
                    roles[slot].moveTo(cx1, cy1, true, secondType, route);
                } else if (actions[second][0] == 1) {
                    soldierArray[slot].moveTo(cx1, cy1, true, secondType, route);
                }
                pass = false;
            }
            if (third >= 0 && third < actions.length) {
                int cx1 = sourceCx + thirdDx;
                int cy1 = sourceCy + thirdDy;
                int slot = actions[third][1];
                if (actions[third][0] == 0) {
                    roles[slot].moveTo(cx1, cy1, pass, thirdType, route);
                } else if (actions[third][0] == 1) {
                    soldierArray[slot].moveTo(cx1, cy1, pass, thirdType, route);
                }
            }
        } else if (routeKey.equals("setNpcSpeed")) {
            NPC npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                DebugLog.print("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.apiCall(route, "setSpeed");
        } else if (routeKey.equals("setNpcMove")) {
            NPC npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                DebugLog.print("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.apiCall(route, "setMove");
        } else if (routeKey.equals("setPlayerSpeed")) {
            playerSpeedY = route.readInt();
            playerSpeed = route.readInt();
        } else if (routeKey.equals("setCameraSpeed")) {
            cameraSpeedY = route.readInt();
            cameraSpeed = route.readInt();
        } else if (routeKey.equals("onTeam")) {
            lineUpTeam();
        } else if (routeKey.equals("stopOnTeam")) {
            teamStopped = route.readBoolean();
        } else if (routeKey.equals("clearMemory")) { //清除内存
            BeginMidlet.lockScript(route);
            reset();
            Screen2.clearRequested = true;
        } else if (routeKey.equals("isHasSpace")) {
            int type = route.readInt();
            boolean enoughSpace = Bonuses.hasSpace(type);
            route.returnBoolean(enoughSpace);
        } else if (routeKey.equals("enterShop")) {
            int index = route.readInt();
            index = route.readInt();
            int type = route.readInt();
            BeginMidlet.missionScene.openShop(type, index);
        } else if (routeKey.equals("saleGoods")) {
            BeginMidlet.missionScene.openShop(-100, 0);
        } else if (routeKey.equals("setBlast")) {
            boolean lock = route.readBoolean();
            int dir = route.readInt();
            int range = route.readInt();
            int y = route.readInt();
            int x = route.readInt();
            String imgName = route.readString();
            String name2 = route.readString();
            Blast blast = new Blast();
            if (lock) {
                route.setBlocking(false);
                blast.script = route;
            }
            Sprite sprite = ResourceLoader.loadSprite(name2, imgName);
            blast.sprite = sprite;
            blast.setAction(dir);
            blast.setTile(x, y);
            blast.setPosition(x * 24 + 12, (y + 1) * 24);
            blast.range = range;
            blastActive = true;
            blastList.addElement(blast);
        } else if (routeKey.equals("isEquipment")) {
            boolean id = route.readBoolean();
            String ID = route.readString();
            int id2 = route.readInt();
            String type = "";
            ID = ID.trim();
            if (id) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        if (roles[i].roleId == id2) {
                            ProgressState[] items = roles[i].equipment;
                            for (int j = 0; j < items.length; j++) {
                                if (items[j] != null) {
                                    type = items[j].code.trim();
                                    if (type.equals(ID)) {
                                        route.returnBoolean(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    if (soldierArray[i].roleId == id2) {
                        ProgressState[] items = soldierArray[i].equipment;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                type = items[j].code.trim();
                                if (type.equals(ID)) {
                                    route.returnBoolean(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            route.returnBoolean(false);
        } else if (routeKey.equals("getEquipmentLv")) {
            boolean id = route.readBoolean();
            String ID = route.readString();
            int id2 = route.readInt();
            String type = "";
            ID = ID.trim();
            if (id) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        if (roles[i].roleId == id2) {
                            ProgressState[] items = roles[i].equipment;
                            for (int j = 0; j < items.length; j++) {
                                if (items[j] != null) {
                                    type = items[j].code.trim();
                                    if (type.equals(ID)) {
                                        route.returnInt(items[j].row);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    if (soldierArray[i].roleId == id2) {
                        ProgressState[] items = soldierArray[i].equipment;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                type = items[j].code.trim();
                                if (type.equals(ID)) {
                                    route.returnInt(items[j].row);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            route.returnBoolean(false);
        } else if (routeKey.equals("isHaveEquip")) {
            boolean roleID = route.readBoolean();
            int type = route.readInt();
            if (roleID) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        ProgressState[] items = roles[i].equipment;
                        switch (type) {
                            case 5:
                                if (items[0] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 6:
                                if (items[1] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 7:
                                if (items[2] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 8:
                                if (items[3] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    ProgressState[] items = soldierArray[i].equipment;
                    switch (type) {
                        case 1:
                            if (items[0] != null) {
                                route.returnBoolean(true);
                                return;
                            }
                            break;
                        case 3:
                            if (items[1] != null) {
                                route.returnBoolean(true);
                                return;
                            }
                            break;
                        case 4:
                            if (items[2] != null) {
                                route.returnBoolean(true);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            route.returnBoolean(false);
        } else if (routeKey.equals("getPlaneEnterX")) {
            route.returnInt(camera.viewX / 16 + Screen2.screenWidth / 16 + 1);
        } else if (routeKey.equals("getPlaneEnterXStr")) {
            int dir = route.readInt();
            int x2 = 0;
            int coord = player.getTileX();
            if (dir == 0) {
                int x1 = camera.viewX / 16 + Screen2.screenWidth / 16 + 1;
                coord = x1 - coord;

            } else {
                coord = coord - camera.viewX / 16;
            }
            String s = "";
            int cyc = coord / 9;
            x2 = coord % 9;
            for (int i = 0; i < cyc; i++) {
                s += "L9";
            }
            route.returnString(s + "L" + x2);
        } else if (routeKey.equals("getPlaneEnterY")) {
            route.returnInt(camera.viewY / 16 + Screen2.screenHeight / 16 + 1);
        } else if (routeKey.equals("getPlaneEnterYStr")) {
            int dir = route.readInt();
            int x2 = 0;
            int coord = player.getTileY();
            if (dir == 0) {
                int y1 = camera.viewY / 16 + Screen2.screenHeight / 16 + 1;
                coord = y1 - coord;

            } else {
                coord = coord - camera.viewY / 16;
            }
            String s = "";
            int cyc = coord / 9;
            x2 = coord % 9;
            for (int i = 0; i < cyc; i++) {
                s += "U9";
            }
            route.returnString(s + "U" + x2);
        } else if (routeKey.equals("hideAllActor")) {
            boolean hide = false;
            if (!(hide = route.readBoolean())) {
                //显示所有人物
                for (int i = 0; i < actions.length; i++) {
                    switch (actions[i][0]) {
                        case 0:
                            roles[actions[i][1]].visible = true;
                            break;
                        case 1:
                            soldierArray[actions[i][1]].visible = true;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                //隐藏所有人物
                for (int i = 0; i < actions.length; i++) {
                    switch (actions[i][0]) {
                        case 0:
                            roles[actions[i][1]].visible = false;
                            break;
                        case 1:
                            soldierArray[actions[i][1]].visible = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (routeKey.equals("cutTow")) {
            removeOrphanAction();
        } else if (routeKey.equals("upDateShield")) {
            updateShield();
        } else if (routeKey.equals("alterShield")) {
            if (!(shieldOff = route.readBoolean())) {
                showShield();
            }
        } else if (routeKey.equals("getMoveTKCost")) {
            int i = 0;
            for (int j = 0; roles != null && j < roles.length; j++) {
                if (!roles[j].inTeam) {
                    i++;
                }
            }
            route.returnInt(i * 200);
        } else if (routeKey.equals("touchEnemy")) {
            touchEnabled = route.readBoolean();
        } else if (routeKey.equals("isHaveGoods")) {
            if (Bonuses.goods != null) {
                for (int i = 0; i < Bonuses.goods.length; i++) {
                    if (Bonuses.goods[i] != null) {
                        route.returnBoolean(true);
                        return;
                    }
                }
                if (Bonuses.equips != null) {
                    for (int i = 0; i < Bonuses.equips.length; i++) {
                        if (Bonuses.equips[i] != null) {
                            route.returnBoolean(true);
                            return;
                        }
                    }
                }
                for (int i = 0; i < actions.length; i++) {
                    Bonuses[] members = null;
                    if (actions[i][0] == 0) {
                        members = roles;
                    } else {
                        members = soldierArray;
                    }
                    ProgressState[] items = members[actions[i][1]].getItems();
                    for (int j = 0; items != null && j < items.length; j++) {
                        if (items[j] != null) {
                            route.returnBoolean(true);
                            return;
                        }
                    }
                }
                route.returnBoolean(false);
            }
        } else if (routeKey.equals("isMaxLv")) {
            route.returnBoolean(hasActiveRoles());
        } else if (routeKey.equals("updateLv")) {
            shiftFrames((short) route.readInt());
        } else if (routeKey.equals("clearBgBuff")) {
            EffectScene.bgBuffer = null;
        } else if (routeKey.equals("registerTime")) {
            BeginMidlet.canvas.registerTime = Screen2.currentTime;
            BeginMidlet.canvas.timerRegistered = true;
            BeginMidlet.getCanvas().state = 1201;
            BeginMidlet.canvas.timerDuration = route.readInt();
            BeginMidlet.canvas.timerScript = route.readString();
        } else if (routeKey.equals("clearRegister")) {
            BeginMidlet.canvas.registerTime = 0L;
            BeginMidlet.canvas.timerRegistered = false;
            BeginMidlet.canvas.timerDuration = 0;
            BeginMidlet.canvas.timerScript = null;
            BeginMidlet.canvas.timerCallback = null;
        } else if (routeKey.equals("isHaveKey")) {
            System.out.println("Sms.isHaveKey =" + Sms.isHaveKey);
            route.returnInt(Sms.isHaveKey);
        }
    }
}
