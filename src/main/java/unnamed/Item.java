/*
 * Holds one item's stats and applies them in battle. The stats come either from one of two data
 * tables, chosen by kind, or from a record stream. Both table handles are static and opened on
 * first use, so every Item shares them until closeDb releases one; the next load then reopens it.
 * The price is discounted once at load time, while getValue adds heal bonuses each time it is
 * read. applyToHero and applyToMachine branch on range, target, type and effectKind to choose who
 * receives the value or which status bit is cleared.
 */
package unnamed;

import java.io.IOException;

public final class Item extends ActorBase {
    public int effectKind;
    /**
     * Raw amount from column 4; callers read it through getValue, which adds heal bonuses for type
     * 0.
     */
    private int baseValue;
    public int cooldown;
    public int target;
    private int extraValue;
    public int range;
    /** column 11: the battle effect played when the item is used */
    public int effectId;
    /** column 12: chance in percent that a missile carries its status */
    public int statusChance;
    /** column 13: the status a missile carries */
    public int carriedStatus;
    /** how many times item 27 was loaded */
    public static int specialItemCount;
    private static DataTable itemDb;
    private static DataTable combatDb;

    public Item(int id) {
        this.id = id;
    }
    
    public Item() {
	}

	/**
	 * Kind 2 reads the combat table and kind 0 reads the utility table; any other kind leaves
	 * every field as it was.
	 */
	public final void loadFields() {
        if (kind == 2) {
            loadCombatProfile(this);
            return;
        }
        if (kind == 0) {
            loadUtilityProfile(this);
        }
    }

    /**
     * Reads columns 1 to 13 of the row keyed by the id's decimal string; the column order must
     * match the table layout.
     */
    private static void loadCombatProfile(Item item) {
        if (combatDb == null) {
            openCombatDb();
        }
        String[] row = combatDb.lookup("" + item.id);
        item.name = row[1];
        item.type = Integer.parseInt(row[2]);
        item.effectKind = Integer.parseInt(row[3]);
        item.baseValue = Integer.parseInt(row[4]);
        item.cooldown = Integer.parseInt(row[5]);
        item.range = Integer.parseInt(row[6]);
        item.target = Integer.parseInt(row[7]);
        item.extraValue = Integer.parseInt(row[8]);
        item.description = row[9];
        // listed price reduced by the combined discount percentage
        item.price = Integer.parseInt(row[10]) * (100 - (Bonuses.priceDiscount + NoteMenu.discount)) / 100;
        item.effectId = Integer.parseInt(row[11]);
        item.statusChance = Integer.parseInt(row[12]);
        item.carriedStatus = Integer.parseInt(row[13]);
    }

    /**
     * Same column layout as the combat table, with one extra rule after the row is read.
     */
    private static void loadUtilityProfile(Item item) {
        // Counted before the table is opened, so the count rises even if the lookup then fails.
        if (item.id == 27) {
            specialItemCount++;
        }
        if (itemDb == null) {
            openItemDb();
        }
        String[] row = itemDb.lookup("" + item.id);
        item.name = row[1];
        item.type = Integer.parseInt(row[2]);
        item.effectKind = Integer.parseInt(row[3]);
        item.baseValue = Integer.parseInt(row[4]);
        item.cooldown = Integer.parseInt(row[5]);
        item.range = Integer.parseInt(row[6]);
        item.target = Integer.parseInt(row[7]);
        item.extraValue = Integer.parseInt(row[8]);
        item.description = row[9];
        // listed price reduced by the combined discount percentage
        item.price = Integer.parseInt(row[10]) * (100 - (Bonuses.priceDiscount + NoteMenu.discount)) / 100;
        item.effectId = Integer.parseInt(row[11]);
        item.statusChance = Integer.parseInt(row[12]);
        item.carriedStatus = Integer.parseInt(row[13]);
        // Type 2 items get range 3 whatever column 6 says; this override runs only for the utility
        // table.
        if (item.type == 2) {
            item.range = 3;
        }
    }

    /**
     * If the load throws, the error is only printed and itemDb stays null, so the next call tries
     * to load again.
     */
    public static void openItemDb() {
        if (itemDb == null) {
            try {
                itemDb = DataTable.load("/data/rdaoju.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openCombatDb() {
        if (combatDb == null) {
            try {
                combatDb = DataTable.load("/data/chdaoju.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selector 1 releases the utility table and 0 releases the combat table; other values do
     * nothing. Nulling the field lets the open methods load it again later.
     */
    public static void closeDb(int which) {
        switch (which) {
            case 1:
                if (itemDb != null) {
                    itemDb.release();
                    itemDb = null;
                }
                return;
            case 0:
                if (combatDb != null) {
                    combatDb.release();
                    combatDb = null;
                }
                return;
            default:
                return;
        }
    }
    
    /**
     * Type 0 adds a percentage bonus and then a flat bonus: base 40, 25 percent and flat 5 give 40
     * + 10 + 5 = 55. Other types return the raw base.
     */
    public final int getValue() {
        if (type == 0) {
            return baseValue + ((baseValue * Bonuses.healBonusPercent) / 100) + Bonuses.healBonusFlat;
        }
        return baseValue;
    }

    /**
     * Adds the amount to counters[1] and clamps the result to the range 0 to row[1] of the state's
     * current row, so negative amounts also stop at zero.
     */
    private static void applyHeal(ProgressState state, Item item) {
        int amount = item.getValue();
        int[] row = state.getCurrentRow();
        state.counters[1] = state.counters[1] + amount;
        if (state.counters[1] > row[1]) {
            state.counters[1] = row[1];
        }
        if (state.counters[1] < 0) {
            state.counters[1] = 0;
        }
    }

    public static void applyToHero(BattleUnit unit, Item item) {
        // These two range-2 checks come first, so range 2 with target 1 always means every living
        // role, even when effectKind is set.
        boolean teamHeal = item.range == 2 && item.target == 1;
        boolean selfHeal = item.range == 2 && item.target == 0;

        if (teamHeal) {
            // Dead roles are skipped; each living role also records the amount in lastDamage so it
            // can be shown.
            for (int i = 0; i < MapApiHandler.roles.length; i++) {
                if (!MapApiHandler.roles[i].dead) {
                    applyHeal(MapApiHandler.roles[i].equipSlots[0], item);
                    MapApiHandler.roles[i].lastDamage = item.getValue();
                    MapApiHandler.roles[i].showDamage = true;
                }
            }
        } else if (selfHeal) {
            applyHeal(unit.equipSlots[0], item);
            unit.lastDamage = item.getValue();
            unit.showDamage = true;
        } else if (item.target == 1 && item.effectKind == 0) {
            for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
                switch (MapApiHandler.actionPlan[i][0]) {
                    case 0:
                        MapApiHandler.roles[MapApiHandler.actionPlan[i][1]].applyHpChange(item.getValue());
                        break;
                }
            }
        } else if (item.effectKind == 0) {
            unit.applyHpChange(item.getValue());
        } else {
            // Each case clears one status bit: -3 clears 2, -5 clears 4 and -9 clears 8. It then
            // calls removeBuff; any other effectKind does nothing.
            switch (item.effectKind) {
                case 1:
                    unit.status = unit.status & -3;
                    unit.removeBuff();
                    break;
                case 2:
                    unit.status = unit.status & -5;
                    unit.removeBuff();
                    break;
                case 3:
                    unit.status &= -9;
                    unit.removeBuff();
                    break;
            }
        }
        // Caps only the unit passed in; roles changed in the loops above are not capped here.
        if (unit.hp > unit.getMaxHp()) {
            unit.hp = unit.getMaxHp();
        }
    }

    public static void applyToMachine(Block block, Item item) {
        // Type 0 with target 1 damages every entry of soldierArray, and the block passed in is not
        // touched separately.
        if (item.type == 0 && item.target == 1) {
            for (int i = 0; i < MapApiHandler.soldierArray.length; i++) {
                MapApiHandler.soldierArray[i].takeDamage(item.getValue());
            }
        } else if (item.type == 0) {
            block.takeDamage(item.getValue());
        } else if (item.type == 1) {
            // Type 1 clears one status bit per effectKind (-5 clears 4, -17 clears 16, -33 clears
            // 32) and pops one attack depth. The return and break statements end the method the
            // same way.
            switch (item.effectKind) {
                case 2:
                    block.status &= -5;
                    block.popAttackDepth();
                    return;
                case 4:
                    block.status &= -17;
                    block.popAttackDepth();
                    break;
                case 5:
                    block.status &= -33;
                    block.popAttackDepth();
                    return;
                default:
            }
        }
    }

    /**
     * Reads fields in the same order saveDetails writes them, starting with kind; changing either
     * order makes saved records unreadable.
     */
    public final void loadDetails(RecordDataStream stream) throws IOException {
        kind = stream.readInt();
        id = stream.readInt();
        name = stream.readUTF();
        type = stream.readInt();
        effectKind = stream.readInt();
        baseValue = stream.readInt();
        cooldown = stream.readInt();
        range = stream.readInt();
        target = stream.readInt();
        extraValue = stream.readInt();
        description = stream.readUTF();
        price = stream.readInt();
        effectId = stream.readInt();
        statusChance = stream.readInt();
        carriedStatus = stream.readInt();
    }

    public final void saveDetails(RecordDataStream stream) throws IOException {
        stream.writeInt(kind);
        stream.writeInt(id);
        stream.writeUTF(name);
        stream.writeInt(type);
        stream.writeInt(effectKind);
        stream.writeInt(baseValue);
        stream.writeInt(cooldown);
        stream.writeInt(range);
        stream.writeInt(target);
        stream.writeInt(extraValue);
        stream.writeUTF(description);
        stream.writeInt(price);
        stream.writeInt(effectId);
        stream.writeInt(statusChance);
        stream.writeInt(carriedStatus);
    }

    /**
     * Uses the same field layout as loadDetails, so a stream written by either save method can be
     * read by either load method.
     */
    public final void loadState(RecordDataStream stream) throws IOException {
        kind = stream.readInt();
        id = stream.readInt();
        name = stream.readUTF();
        type = stream.readInt();
        effectKind = stream.readInt();
        baseValue = stream.readInt();
        cooldown = stream.readInt();
        range = stream.readInt();
        target = stream.readInt();
        extraValue = stream.readInt();
        description = stream.readUTF();
        price = stream.readInt();
        effectId = stream.readInt();
        statusChance = stream.readInt();
        carriedStatus = stream.readInt();
    }

    public final void saveState(RecordDataStream stream) throws IOException {
        stream.writeInt(kind);
        stream.writeInt(id);
        stream.writeUTF(name);
        stream.writeInt(type);
        stream.writeInt(effectKind);
        stream.writeInt(baseValue);
        stream.writeInt(cooldown);
        stream.writeInt(range);
        stream.writeInt(target);
        stream.writeInt(extraValue);
        stream.writeUTF(description);
        stream.writeInt(price);
        stream.writeInt(effectId);
        stream.writeInt(statusChance);
        stream.writeInt(carriedStatus);
    }
}
