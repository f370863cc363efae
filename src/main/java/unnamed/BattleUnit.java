package unnamed;

import java.io.IOException;

public final class BattleUnit extends Bonuses {

    public static short hpFlat;
    public static short hpPercent;
    public static short defenseBonusFlat;
    public static short defenseBonusPercent;
    public static short speedBonusFlat;
    public static short slot0Flat;
    public static short slot0Percent;
    public static short slot1Flat;
    public static short slot1Percent;
    public static short slot2Flat;
    public static short slot2Percent;
    public static short critDamageBonus;
    public static short critBonusPercent;
    public static short hpLossResist;
    private int maxHp = 100; // base max health of the unit, without bonuses
    public int hp = 10; // hp of the unit, if zero then the unit is dead
    private int totalPower; // total power of all the equipment that the unit possesses
    private int powerCap;
    public int soldierIndex;
    public int level;
    public ProgressState[] equipSlots; // the unit's slots (weapon, shield, helmet, engine)

    int comboCount;
    public int baseRate = 100;

    private byte buffCount = 0; // number of debuffs that are hindering a unit

    public BattleUnit(int level) {
        this.hp = 1000;
        this.maxHp = 1000;
        this.name = "aa";
        this.dead = false;
        this.equipSlots = new ProgressState[4];
        this.level = level;
        this.soldierIndex = -1;
        this.label = "tank";
    }

    /**
     * reads the unit's crit rate and name from the initial data table and creates its default equipment
     */
    public final void initFromTable() {
        try {
            if (Block.database == null) {
                Block.database = DataTable.load("/data/chushi.db");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        short[] ids = (short[]) Block.database.getColumn(0);
        int row = 0;
        for (int idx = 0; idx < ids.length; idx++) {
            if (ids[idx] == this.typeId) {
                row = idx;
                break;
            }
        }
        String[] fields = Block.database.getRow(row);
        this.critRate = Integer.parseInt(fields[7]);
        this.name = fields[8];
        System.out.println(this.name);
        ProgressState.beginLoad(0);
        switch (this.typeId) {
            case 120:
                this.equipSlots[0] = new ProgressState(1);
                this.equipSlots[1] = new ProgressState(6);
                this.equipSlots[2] = new ProgressState(11);
                this.equipSlots[3] = new ProgressState(16);
                break;
            case 121:
                this.equipSlots[0] = new ProgressState(2);
                this.equipSlots[1] = new ProgressState(7);
                this.equipSlots[2] = new ProgressState(12);
                this.equipSlots[3] = new ProgressState(17);
                break;
            case 122:
                this.equipSlots[0] = new ProgressState(21);
                this.equipSlots[1] = new ProgressState(8);
                this.equipSlots[2] = new ProgressState(13);
                this.equipSlots[3] = new ProgressState(18);
                break;
            case 123:
                this.equipSlots[0] = new ProgressState(3);
                this.equipSlots[1] = new ProgressState(22);
                this.equipSlots[2] = new ProgressState(13);
                this.equipSlots[3] = new ProgressState(18);
                break;
            case 124:
                this.equipSlots[0] = new ProgressState(3);
                this.equipSlots[1] = new ProgressState(8);
                this.equipSlots[2] = new ProgressState(23);
                this.equipSlots[3] = new ProgressState(18);
                break;
            case 125:
                this.equipSlots[0] = new ProgressState(3);
                this.equipSlots[1] = new ProgressState(8);
                this.equipSlots[2] = new ProgressState(13);
                this.equipSlots[3] = new ProgressState(18);
                break;
            case 126:
                this.equipSlots[0] = new ProgressState(3);
                this.equipSlots[1] = new ProgressState(8);
                this.equipSlots[2] = new ProgressState(13);
                this.equipSlots[3] = new ProgressState(18);
                break;
            default:
                break;
        }
        for (int idx = 0; idx < this.equipSlots.length; idx++) {
            if (this.equipSlots[idx] != null) {
                this.equipSlots[idx].kind = 3;
                this.equipSlots[idx].loadData();
            }
        }
        ProgressState.endLoad();
        if (this.equipSlots[3] != null) {
            this.maxHp = this.hp = this.equipSlots[3].getCurrentRow()[0];
        }
    }

    /**
     * @return maximum health
     */
    public final int getMaxHp() {
        return this.maxHp * (100 + this.hpPercent) / 100 + this.hpFlat;
    }

    /**
     * adds the given amount to the hp, keeping it between 0 and the maximum
     */
    public final void applyHpChange(int amount) {
        this.hp += amount;
        this.lastDamage = amount;
        if (this.hp <= 0) {
            this.hp = 0;
            this.dead = true;
        } else {
            this.dead = false;
        }
        if (this.hp > this.getMaxHp()) {
            this.hp = this.getMaxHp();
        }
        this.showDamage = true;
    }

    /**
     * restores hp of a unit to its maxHp
     */
    public final void restoreHp() {
        this.hp = this.getMaxHp();
        this.dead = false;
    }

    /**
     * @return array of ProgressState, each ProgressState represents an object in a slot - (weapon, shield, etc.)
     */
    public final ProgressState[] getItems() {
        return this.equipSlots;
    }


    /**
     * sets the weapon and updates the total power
     *
     * @param weapon the weapon to be used
     * @param move whether the pieces also move between the party inventory and the unit
     */
    public final void setWeapon(ProgressState weapon, boolean move) {
        boolean wasAtCap = this.powerCap == this.totalPower;
        if (this.equipSlots[0] != null) {

            int[] currentRow = this.equipSlots[0].getCurrentRow(); // get the stats

            if (move) {
                Bonuses.addEquipment(this.equipSlots[0]);
            }
            this.totalPower -= currentRow[1];
            this.equipSlots[0] = null;

        }
        if (weapon == null) {
            return;
        }
        this.equipSlots[0] = weapon;
        if (move) {
            Bonuses.registerEquipment(weapon);
        }

        int[] currentRow = this.equipSlots[0].getCurrentRow(); // get the stats
        this.totalPower += currentRow[1];
        if (this.powerCap > this.totalPower || wasAtCap) {
            this.powerCap = this.totalPower;
        }
    }

    /**
     * @param shield the shield to be used
     * @param move whether the pieces also move between the party inventory and the unit
     */
    public final void setShield(ProgressState shield, boolean move) {
        boolean wasAtCap = this.powerCap == this.totalPower;
        if (this.equipSlots[1] != null) {

            int[] currentRow = this.equipSlots[1].getCurrentRow(); // get the stats
            if (move) {
                Bonuses.addEquipment(this.equipSlots[1]);
            }

            this.totalPower -= currentRow[1];
            this.equipSlots[1] = null;
        }
        if (shield == null) {
            return;
        }
        this.equipSlots[1] = shield;
        if (move) {
            Bonuses.registerEquipment(shield);
        }

        int[] currentRow = this.equipSlots[1].getCurrentRow(); // get the stats
        this.totalPower += currentRow[1];
        if (this.powerCap > this.totalPower || wasAtCap) {
            this.powerCap = this.totalPower;
        }
    }

    /**
     * @param helmet the helmet to be used
     * @param move whether the pieces also move between the party inventory and the unit
     */
    public final void setHelmet(ProgressState helmet, boolean move) {
        boolean wasAtCap = this.powerCap == this.totalPower;
        if (this.equipSlots[2] != null) {

            int[] currentRow = this.equipSlots[2].getCurrentRow(); // get the stats
            if (move) {
                Bonuses.addEquipment(this.equipSlots[2]);
            }

            this.totalPower -= currentRow[1];
            this.equipSlots[2] = null;
        }
        if (helmet == null) {
            return;
        }
        this.equipSlots[2] = helmet;
        if (move) {
            Bonuses.registerEquipment(helmet);
        }

        int[] currentRow = this.equipSlots[2].getCurrentRow(); // get the stats

        this.totalPower += currentRow[1];
        if (this.powerCap > this.totalPower || wasAtCap) {
            this.powerCap = this.totalPower;
        }
    }

    /**
     * sets the engine, which changes the max hp; the hp keeps its ratio to the max hp
     * (with no max hp left, as after the engine was removed, the new engine starts full)
     *
     * @param engine the engine to be used
     * @param move whether the pieces also move between the party inventory and the unit
     */
    public final void setEngine(ProgressState engine, boolean move) {
        int ratio = this.getMaxHp() > 0 ? this.hp * 10000 / this.getMaxHp() : 10000;
        if (this.equipSlots[3] != null) {

            int[] currentRow = this.equipSlots[3].getCurrentRow(); // get the stats

            if (move) {
                Bonuses.addEquipment(this.equipSlots[3]);
            }
            this.maxHp -= currentRow[0];
            this.equipSlots[3] = null;
        }
        if (engine == null) {
            this.hp = ratio * this.getMaxHp() / 10000;
            return;
        }
        this.equipSlots[3] = engine;
        if (move) {
            Bonuses.registerEquipment(engine);
        }

        int[] currentRow = this.equipSlots[3].getCurrentRow(); // get the stats

        this.maxHp += currentRow[0];
        this.hp = (ratio * this.getMaxHp() / 10000);
    }

    /**
     * calculates the stat value based on the slot.
     *
     * @param slot     the slot index (0 to 2)
     * @param val        the stat value retrieved from the equipment's stats table.
     * is modified by a percentage value, then adds a flat value
     * @return the new value
     */
    public static int computeStat(int slot, int val) {
        int value = 0;

        if (slot == 0) {
            value = val * (100 + slot0Percent) / 100 + slot0Flat;
        } else if (slot == 1) {
            value = val * (100 + slot1Percent) / 100 + slot1Flat;
        } else if (slot == 2) {
            value = val * (100 + slot2Percent) / 100 + slot2Flat;
        }
        return value;
    }

    /**
     * handles a hit on this unit: checks whether it lands, may add a debuff
     * (encoded in the top byte of damage) and reduces the hp
     *
     * @param damage the attack power
     * @param target the attacking unit
     * @return false if the hit missed
     */
    public final boolean attack(int damage, Target target) {
        int value = Math.abs(damage);
        this.showDamage = true;
        if (GameUtil.randomRangeAbs(0, 100) > target.getHitRate() - (this.getArmor() - (target.accuracy << 1))) {
            return false;
        }
        int statusType;
        if ((statusType = value >>> 24) > 0) {
            if (GameUtil.randomRangeAbs(0, 100) > 70) {
                switch (statusType) {
                    case 1:
                        if (!this.hasStatus(statusType)) {
                            this.status |= 1 << statusType;
                            this.addBuff();
                        }
                        break;
                    case 2:
                        if (!this.hasStatus(statusType)) {
                            this.comboCount = 0;
                            this.status |= 1 << statusType;
                            this.addBuff();
                        }
                        break;
                    case 3:
                        if (!this.hasStatus(statusType)) {
                            this.status |= 1 << statusType;
                            this.addBuff();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        value &= 0xFFFFFF;
        if (value < 100 && value - this.getDefense() <= 0) {
            value = GameUtil.randomRangeAbs(1, 9);
        } else if (value >= 100 && value - this.getDefense() <= 0) {
            value = GameUtil.randomRangeAbs(10, 20);
        } else {
            value -= this.getDefense();
        }

        this.takeDamage(value, false);
        return true;
    }

    /**
     * take an amount of damage and update hp
     * @param damage the amount, or a percentage of the current hp
     * @param percent flag to indicate that amount of damage is a percentage
     */
    void takeDamage(int damage, boolean percent) {
        if (percent) {
            this.applyHpChange(-(1 + this.hp * damage / 100));
            return;
        }
        this.applyHpChange(-damage);
    }

    /**
     * @return the damage reduction from the engine's base stats, with bonuses applied
     */
    private int getDefense() {
        final int[] array = this.equipSlots[3].getBaseRow();
        return array[1] * (100 + defenseBonusPercent) / 100 + defenseBonusFlat;
    }

    /**
     * @return the armor value from the engine's base stats
     */
    private int getArmor() {
        return this.equipSlots[3].getBaseRow()[4];
    }

    private void addBuff() {
        ++this.buffCount;
    }

    /**
     * decrements the number of active debuffs
     */
    public final void removeBuff() {
        --this.buffCount;
    }

    public final void writeState(RecordDataStream out) throws IOException {
        super.writeState(out);
        out.writeUTF(this.name);
        out.writeInt(this.maxHp);
        out.writeInt(hp);
        out.writeInt(this.totalPower);
        out.writeInt(this.powerCap);
        out.writeInt(this.soldierIndex);
        out.writeInt(this.level);
        out.writeBoolean(this.dead);
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (this.equipSlots[i] != null) {
                out.writeByte(1);
                out.writeInt(this.equipSlots[i].id);
                out.writeInt(this.equipSlots[i].kind);
                this.equipSlots[i].writeFields(out);
            } else {
                out.writeByte(0);
            }
        }
    }

    public final void readState(RecordDataStream in) throws IOException {
        super.readState(in);
        this.name = in.readUTF();
        this.maxHp = in.readInt();
        this.hp = in.readInt();
        this.totalPower = in.readInt();
        this.powerCap = in.readInt();
        this.soldierIndex = in.readInt();
        level = in.readInt();
        this.dead = in.readBoolean();
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (in.readByte() == 1) {
                this.equipSlots[i] = new ProgressState(in.readInt());
                this.equipSlots[i].kind = in.readInt();
                this.equipSlots[i].readFields(in);
            }
        }
    }

    /**
     * releases the equipment's data and empties the slots
     */
    public final void clearEquipment() {
        if (this.equipSlots != null) {
            for (int i = 0; i < this.equipSlots.length; ++i) {
                if (this.equipSlots[i] != null) {
                    this.equipSlots[i].levelRows = null;
                    this.equipSlots[i].gridTwo = null;
                    this.equipSlots[i].gridThree = null;
                    this.equipSlots[i].gridFour = null;
                    this.equipSlots[i].baseRow = null;
                    this.equipSlots[i].currentRow = null;
                    this.equipSlots[i].counters = null;
                    this.equipSlots[i].mapCounters = null;
                    this.equipSlots[i] = null;
                }
            }
            this.equipSlots = null;
        }
    }

    /**
     * Gets a stat value for the given slot.
     *
     * @param slot the number of the slot
     * @param statIdx    the stat index
     * @return the specific stat value
     */
    public final int getStat(int slot, int statIdx) {
        final int[] baseRow = equipSlots[slot] != null ? equipSlots[slot].getBaseRow() : null;
        int result = 0;
        switch (statIdx) {
            case 0:
                result = ((baseRow == null) ? 0 : computeStat(slot, baseRow[0]));
                break;
            case 1:
                result = this.getDefense();
                break;
            case 2:
                result = this.getArmor();
                break;
            case 3:
                result = ((baseRow == null) ? 0 : baseRow[3]) + this.baseRate;
                break;
            case 4:
                result = critRate * (100 + this.critBonusPercent) / 100;
                break;
        }
        return result;
    }
}
