package unnamed;

import java.io.IOException;

public final class Item extends ActorBase {
    public int effectKind;
    private int baseValue;
    public int cooldown;
    public int target;
    private int extraValue;
    public int range;
    private static DataTable itemDb;
    private static DataTable combatDb;

    public Item(int id) {
        this.id = id;
    }
    
    public Item() {
	}

	public final void loadFields() {
        if (kind == 2) {
            loadCombatProfile(this);
            return;
        }
        if (kind == 0) {
            loadUtilityProfile(this);
        }
    }

    private static void loadCombatProfile(Item item) {
        if (combatDb == null) {
            openCombatDb();
        }
        String[] row = combatDb.getRow("" + item.id);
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
        item.price = Integer.parseInt(row[10]) * (100 - (GameSession.priceDiscount + Shop.discount)) / 100;
        item.column11 = Integer.parseInt(row[11]);
        item.column12 = Integer.parseInt(row[12]);
        item.column13 = Integer.parseInt(row[13]);
    }

    private static void loadUtilityProfile(Item item) {
        if (item.id == 27) {
            GameStats.specialItemCount++;
        }
        if (itemDb == null) {
            openItemDb();
        }
        String[] row = itemDb.getRow("" + item.id);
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
        item.price = Integer.parseInt(row[10]) * (100 - (GameSession.priceDiscount + Shop.discount)) / 100;
        item.column11 = Integer.parseInt(row[11]);
        item.column12 = Integer.parseInt(row[12]);
        item.column13 = Integer.parseInt(row[13]);
        if (item.type == 2) {
            item.range = 3;
        }
    }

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
    
    public final int getValue() {
        if (type == 0) {
            return baseValue + ((baseValue * GameSession.bonusRate) / 100) + GameSession.bonusFlat;
        }
        return baseValue;
    }

    private static void applyHeal(ProgressState state, Item item) {
        int amount = item.getValue();
        int[] row = state.getCurrentRow();
        state.rowThree[1] = state.rowThree[1] + amount;
        if (state.rowThree[1] > row[1]) {
            state.rowThree[1] = row[1];
        }
        if (state.rowThree[1] < 0) {
            state.rowThree[1] = 0;
        }
    }

    public static void applyToMonster(BattleUnit unit, Item item) {
        boolean teamHeal = item.range == 2 && item.target == 1;
        boolean selfHeal = item.range == 2 && item.target == 0;

        if (teamHeal) {
            for (int i = 0; i < MapApiHandler.roles.length; i++) {
                if (MapApiHandler.roles[i].alive) {
                    applyHeal(MapApiHandler.roles[i].equipSlots[0], item);
                    MapApiHandler.roles[i].lastDamage = item.getValue();
                    MapApiHandler.roles[i].dirty = true;
                }
            }
        } else if (selfHeal) {
            applyHeal(unit.equipSlots[0], item);
            unit.lastDamage = item.getValue();
            unit.dirty = true;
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
            switch (item.effectKind) {
                case 1:
                    unit.flags = unit.flags & -3;
                    unit.removeBuff();
                    break;
                case 2:
                    unit.flags = unit.flags & -5;
                    unit.removeBuff();
                    break;
                case 3:
                    unit.flags &= -9;
                    unit.removeBuff();
                    break;
            }
        }
        if (unit.hp > unit.getMaxHp()) {
            unit.hp = unit.getMaxHp();
        }
    }

    public static void applyToUnit(Block block, Item item) {
        if (item.type == 0 && item.target == 1) {
            for (int i = 0; i < MapApiHandler.soldierArray.length; i++) {
                MapApiHandler.soldierArray[i].applyHpChange(item.getValue());
            }
        } else if (item.type == 0) {
            block.applyHpChange(item.getValue());
        } else if (item.type == 1) {
            switch (item.effectKind) {
                case 2:
                    block.flags &= -5;
                    block.clearEquipment();
                    return;
                case 4:
                    block.flags &= -17;
                    block.clearEquipment();
                    break;
                case 5:
                    block.flags &= -33;
                    block.clearEquipment();
                    return;
                default:
            }
        }
    }

    public final void load(DataStream stream) throws IOException {
        kind = stream.readInt();
        id = stream.readInt();
        name = stream.readString();
        type = stream.readInt();
        effectKind = stream.readInt();
        baseValue = stream.readInt();
        cooldown = stream.readInt();
        range = stream.readInt();
        target = stream.readInt();
        extraValue = stream.readInt();
        description = stream.readString();
        price = stream.readInt();
        column11 = stream.readInt();
        column12 = stream.readInt();
        column13 = stream.readInt();
    }

    public final void save(DataStream stream) throws IOException {
        stream.writeInt(kind);
        stream.writeInt(id);
        stream.writeString(name);
        stream.writeInt(type);
        stream.writeInt(effectKind);
        stream.writeInt(baseValue);
        stream.writeInt(cooldown);
        stream.writeInt(range);
        stream.writeInt(target);
        stream.writeInt(extraValue);
        stream.writeString(description);
        stream.writeInt(price);
        stream.writeInt(column11);
        stream.writeInt(column12);
        stream.writeInt(column13);
    }

    public final void loadState(DataStream stream) throws IOException {
        kind = stream.readInt();
        id = stream.readInt();
        name = stream.readString();
        type = stream.readInt();
        effectKind = stream.readInt();
        baseValue = stream.readInt();
        cooldown = stream.readInt();
        range = stream.readInt();
        target = stream.readInt();
        extraValue = stream.readInt();
        description = stream.readString();
        price = stream.readInt();
        column11 = stream.readInt();
        column12 = stream.readInt();
        column13 = stream.readInt();
    }

    public final void saveState(DataStream stream) throws IOException {
        stream.writeInt(kind);
        stream.writeInt(id);
        stream.writeString(name);
        stream.writeInt(type);
        stream.writeInt(effectKind);
        stream.writeInt(baseValue);
        stream.writeInt(cooldown);
        stream.writeInt(range);
        stream.writeInt(target);
        stream.writeInt(extraValue);
        stream.writeString(description);
        stream.writeInt(price);
        stream.writeInt(column11);
        stream.writeInt(column12);
        stream.writeInt(column13);
    }
}
