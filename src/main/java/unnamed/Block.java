/*
 * Models one combat unit: its base stats come from a row of a data table, three equipment slots
 * add to them, and static bonus fields shared by every instance scale the derived values. After
 * construction, loadStats must run first: it reads the table row, calls initEquipment and then
 * adds each item's base row. From then on, the equipSlot methods swap items by subtracting the old
 * item's current row and adding the new one's. attackTarget and takeDamage change HP and status
 * bits, healFully and revive restore the unit, and writeState and readState save and restore the
 * whole unit in one fixed field order.
 */
package unnamed;

import java.io.IOException;

public final class Block extends Bonuses {
	public int attack;
	private int baseHp;
	public int currentHp;
	private int baseDefense;
	public int baseSpeed;
	public int baseHitRate;
	int baseLuck;
	public int targetId;
	int idleTicks;
	private int morale;
	public int type;
	/** true while the soldier walks the map outside a vehicle */
	public boolean onFoot = true;
	/**
	 * Slot 0 adds its three values to attack, speed and luck; slots 1 and 2 add theirs to HP,
	 * defense and hit rate.
	 */
	public ProgressState[] equipment;
	public short[] skillLevels;
	/**
	 * Counts status effects set by attackTarget; no new effect is set once it reaches 2 until
	 * popAttackDepth lowers it.
	 */
	private byte attackDepth;
	public Sprite portrait;
	public Sprite icon;
	/**
	 * Each bonus is a percent term and a flat term: a value v becomes v * (100 + percent) / 100 +
	 * flat.
	 */
	public static short hpBonusFlat;
	public static short hpBonusPercent;
	public static short defenseBonusFlat;
	public static short defenseBonusPercent;
	public static short speedBonusFlat;
	public static short attackBonusFlat;
	public static short attackBonusPercent;
	public static short critDamageBonus;
	public static short critBonusPercent;
	public static short hpLossResist;
	/**
	 * Loaded on demand in loadStats and released at its end, so every loadStats call reads the
	 * resource again.
	 */
	public static DataTable database;

	/**
	 * These defaults last only until loadStats; currentHp starts at half of baseHp and every skill
	 * level starts at 100.
	 */
	public Block(int type)
	{
		this.type = type;
		dead = false;
		attackDepth = 0;
		this.skillLevels = new short[] { 100, 100, 100, 100, 100, };
		this.baseHp = 100;
		this.currentHp = 50;
		this.baseSpeed = 100;
		targetId = -1;
		equipment = new ProgressState[3];
		label = "soldier";
	}

	public final void loadStats() {
		try {
			// The table is loaded only when no instance is held.
			if (database == null) {
				database = DataTable.load("/data/chushi.db");
			}
		} catch (Exception e) {
			System.out.println("error is " + e.toString());
			e.printStackTrace();
		}
		// The row is chosen by matching column 0 against getId(); when no id matches,
		// index stays 0 and the first row is used.
		short[] ids = (short[]) database.getColumn(0);
		int index = 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == getId()) {
				index = i;
				break;
			}
		}
		// Column 1 sets both current and base HP, then columns 2 to 8 give attack, defense, speed,
		// hit rate, luck, crit rate and name; a non-numeric cell makes Integer.parseInt throw
		// NumberFormatException.
		String[] data = database.getRow(index);
		this.currentHp = Integer.parseInt(data[1]);
		this.baseHp = Integer.parseInt(data[1]);
		this.attack = Integer.parseInt(data[2]);
		this.baseDefense = Integer.parseInt(data[3]);
		this.baseSpeed = Integer.parseInt(data[4]);
		this.baseHitRate = Integer.parseInt(data[5]);
		this.baseLuck = Integer.parseInt(data[6]);
		this.critRate = Integer.parseInt(data[7]);
		this.name = data[8];
		if (database != null) {
			database.release();
			database = null;
		}
		initEquipment();

		// Base rows are added here, while the equipSlot methods use current rows; slots 1 and 2
		// raise currentHp together with baseHp.
		if (equipment[0] != null) {
			int[] stats = equipment[0].getBaseRow();
			this.attack += stats[0];
			this.baseSpeed += stats[1];
			this.baseLuck += stats[2];
		}
		if (equipment[1] != null) {
			int[] stats = equipment[1].getBaseRow();
			this.baseHp += stats[0];
			this.currentHp += stats[0];
			this.baseDefense += stats[1];
			this.baseHitRate += stats[2];
		}
		if (equipment[2] != null) {
			int[] stats = equipment[2].getBaseRow();
			this.baseHp += stats[0];
			this.currentHp += stats[0];
			this.baseDefense += stats[1];
			this.baseHitRate += stats[2];
		}

	}

	/**
	 * Types 100, 101, 103 and 104 get no items, 102 and 105 get items 1, 7 and 10, and all others
	 * get 4, 9 and 12; each item is set to kind 1 before its data loads.
	 */
	private void initEquipment() {
		switch (this.type) {
		case 100:
		case 101:
		case 103:
		case 104:
			break;
		case 102:
			this.equipment[0] = new ProgressState(1);
			this.equipment[1] = new ProgressState(7);
			this.equipment[2] = new ProgressState(10);
			break;
		case 105:
			this.equipment[0] = new ProgressState(1);
			this.equipment[1] = new ProgressState(7);
			this.equipment[2] = new ProgressState(10);
			break;
		default:
			this.equipment[0] = new ProgressState(4);
			this.equipment[1] = new ProgressState(9);
			this.equipment[2] = new ProgressState(12);
			break;
		}
		for (int i = 0; i < this.equipment.length; i++) {
			if (this.equipment[i] != null) {
				this.equipment[i].kind = 1;
				this.equipment[i].loadData();
			}
		}
		// For any type outside 100 to 105, every slot is replaced by the result of
		// moveTo(true, 9).
		switch (this.type) {
		case 100:
			break;
		case 101:
			break;
		case 102:
			break;
		case 103:
			break;
		case 104:
			break;
		case 105:
			break;
		default:
			this.equipment[0] = this.equipment[0].moveTo(true, (short) 9);
			this.equipment[1] = this.equipment[1].moveTo(true, (short) 9);
			this.equipment[2] = this.equipment[2].moveTo(true, (short) 9);
			break;
		}
	}

	/**
	 * Integer division truncates: baseHp 200, hpBonusPercent 50, hpBonusFlat 10 gives 200 * 150 /
	 * 100 + 10 = 310.
	 */
	public final int getMaxHp()
	{
		return (this.baseHp * (100 + hpBonusPercent) / 100 + hpBonusFlat);
	}

	private int getDefense()
	{
		return (baseDefense * (100 + defenseBonusPercent) / 100 + defenseBonusFlat);
	}

	public final ProgressState[] getItems()
	{
		return this.equipment;
	}

	/**
	 * The old item's current row is removed before the new one's is added, so stats never count
	 * two items in one slot; move decides whether the old item also goes back to the inventory and
	 * the new one leaves it, and a null part just empties the slot.
	 */
	public final void equipSlot0(ProgressState part, boolean move)
	{
		if (this.equipment[0] != null) {
			int[] stats = this.equipment[0].getCurrentRow();
			if (move) {
				addEquipment(this.equipment[0]);
			}
			this.attack -= stats[0];
			this.baseSpeed -= stats[1];
			this.baseLuck -= stats[2];

			this.equipment[0] = null;
		}
		if (part == null) {
			return;
		}
		this.equipment[0] = part;
		if (move) {
			registerEquipment(this.equipment[0]);
		}
		int[] stats = this.equipment[0].getCurrentRow();
		this.attack += stats[0];
		this.baseSpeed += stats[1];
		this.baseLuck += stats[2];
	}

	public final void equipSlot1(ProgressState part, boolean move)
	{
		// keep the current HP share while the maximum HP changes
		int hpRatio = 10000 * this.currentHp / getMaxHp();
		if (this.equipment[1] != null) {
			int[] stats = this.equipment[1].getCurrentRow();
			if (move) {
				addEquipment(this.equipment[1]);
			}
			this.baseHp -= stats[0];
			this.baseDefense -= stats[1];
			this.baseHitRate -= stats[2];
			this.equipment[1] = null;
		}
		if (part == null) {
			this.currentHp = hpRatio * getMaxHp() / 10000;
			return;
		}
		this.equipment[1] = part;
		if (move) {
			registerEquipment(this.equipment[1]);
		}
		int[] stats = this.equipment[1].getCurrentRow();
		this.baseHp += stats[0];
		this.baseDefense += stats[1];
		this.baseHitRate += stats[2];
		this.currentHp = hpRatio * getMaxHp() / 10000;
	}

	public final void equipSlot2(ProgressState part, boolean move)
	{
		// keep the current HP share while the maximum HP changes
		int hpRatio = 10000 * this.currentHp / getMaxHp();
		if (this.equipment[2] != null) {
			int[] stats = this.equipment[2].getCurrentRow();
			if (move) {
				addEquipment(this.equipment[2]);
			}
			this.baseHp -= stats[0];
			this.baseDefense -= stats[1];
			this.baseHitRate -= stats[2];
			this.equipment[2] = null;
		}
		if (part == null) {
			this.currentHp = hpRatio * getMaxHp() / 10000;
			return;
		}
		this.equipment[2] = part;
		if (move) {
			registerEquipment(this.equipment[2]);
		}
		int[] stats = this.equipment[2].getCurrentRow();
		this.baseHp += stats[0];
		this.baseDefense += stats[1];
		this.baseHitRate += stats[2];
		this.currentHp = hpRatio * getMaxHp() / 10000;
	}

	/**
	 * A negative amount damages and a positive one heals; lastDamage keeps the signed value, and
	 * HP is clamped to 0 (marking the unit dead) or to getMaxHp. A dead unit ignores all calls.
	 */
	public final void takeDamage(int amount)
	{
		if (dead)
			return;
		this.currentHp += amount;
		this.lastDamage = amount;
		if (this.currentHp <= 0) {
			this.dead = true;
			this.currentHp = 0;
		} else if (this.currentHp > getMaxHp()) {
			this.currentHp = getMaxHp();
		}
		this.showDamage = true;
	}

	/**
	 * The cost is one third of the missing HP, truncated: maximum 100 and current 40 give 20.
	 */
	public final int getHealCost()
	{
		return (getMaxHp() - this.currentHp) / 3;
	}

	/**
	 * Only a living unit with HP above 0 is refilled, but status bits are cleared in every case.
	 */
	public final void healFully()
	{
		if (this.currentHp > 0 && !dead) {
			this.currentHp = getMaxHp();
		}
		this.status = 0;
	}

	/**
	 * A revived unit comes back with exactly 1 HP.
	 */
	public final void revive()
	{
		if (this.dead) {
			this.dead = false;

			this.currentHp = 1;
			this.showDamage = true;
		}
		this.status = 0;
	}

	/**
	 * With attackBonusPercent 20 and attackBonusFlat 5, an attack of 50 gives 50 * 120 / 100 + 5 =
	 * 65.
	 */
	public static int applyAttackBonus(int atk)
	{
		return (((atk) * (100 + attackBonusPercent)) / 100) + attackBonusFlat;
	}

	// the top byte of damage carries a status effect, the low 24 bits the raw damage
	public final boolean attackTarget(int damage, Target target)
	{
		int n = Math.abs(damage);
		this.showDamage = true;
		int random = GameUtil.randomRangeAbs(0, 100);
		// The hit fails when a roll from 0 to 100 exceeds getHitRate() minus (baseHitRate
		// minus twice accuracy): with hit rate 80, own hit rate 30 and accuracy 5 the limit is
		// 80 - 20 = 60, so a roll of 61 or more misses.
		if (random > target.getHitRate() - (baseHitRate - (target.accuracy << 1)))
			return false;
		int type;
		// A status type in the top byte applies only if a second roll is above 70 and fewer than 2
		// effects are stacked. Type 2 is skipped while its flag is already set and resets
		// idleTicks; types 4 and 5 always set their bit; any other type does nothing.
		if ((type = n >>> 24) > 0
				&& GameUtil.randomRangeAbs(0, 100) > 70) {
			if (this.attackDepth < 2) {
				switch (type) {
				case 2:
					if (!this.hasStatus(type)) {
						this.idleTicks = 0;
						this.status |= 1 << type;
						this.pushAttackDepth();
					}
					break;
				case 4:
					this.status |= 1 << type;
					this.pushAttackDepth();
					break;
				case 5:
					this.status |= 1 << type;
					this.pushAttackDepth();
					break;
				default:
					break;
				}
			}
		}
		// Defense is this unit's own: a damage of 150 against defense 40 deals 110. When defense
		// absorbs everything, small hits still deal 1 to 9 and hits of 100 or more deal 10 to 20.
		n &= 0xFFFFFF;
		int loss;
		if (n < 100 && n - getDefense() <= 0) {
			loss = GameUtil.randomRangeAbs(1, 9);
		} else if (n >= 100 && n - getDefense() <= 0) {
			loss = GameUtil.randomRangeAbs(10, 20);
		} else {
			loss = n - getDefense();
		}
		// The value is negated because takeDamage adds its argument to HP.
		takeDamage(-loss); 
		return true;
	}

	private void pushAttackDepth() {
		this.attackDepth++;
	}

	public final void popAttackDepth() {
		this.attackDepth--;
	}

	/**
	 * Clears the status bits and the count of stacked effects.
	 */
	public final void clearStatus() {
		this.status = 0;
		this.attackDepth = 0;
	}

	/**
	 * The field order must match readState exactly. Each slot writes a marker byte 1 followed by
	 * the item id, kind and the item's own fields, or a lone 0 for an empty slot; skill levels are
	 * then written as ints.
	 */
	@Override
	public final void writeState(RecordDataStream out) throws IOException
	{
		super.writeState(out);
		out.writeUTF(this.name);
		out.writeInt(this.attack);
		out.writeInt(this.baseHp);
		out.writeInt(this.currentHp);
		out.writeInt(this.baseDefense);
		out.writeInt(this.baseSpeed);
		out.writeInt(this.baseHitRate);
		out.writeInt(this.baseLuck);
		out.writeInt(this.critRate);
		out.writeInt(this.targetId);
		out.writeInt(this.idleTicks);
		out.writeInt(this.morale);
		out.writeBoolean(this.dead);
		for (int i = 0; i < this.equipment.length; i++) {
			if (this.equipment[i] != null) {
				out.writeByte(1);
				out.writeInt(this.equipment[i].id);
				out.writeInt(this.equipment[i].kind);
				this.equipment[i].writeFields(out);
			} else {
				out.writeByte(0);
			}
		}
		for (int i = 0; i < this.skillLevels.length; i++) {
			out.writeInt(this.skillLevels[i]);
		}
	}

	/**
	 * Each marked slot gets a new ProgressState(0) whose kind is set before readFields runs; a marker
	 * other than 0 or 1 leaves the slot as it was, and skill levels are narrowed back to short.
	 */
	@Override
	public final void readState(RecordDataStream in) throws IOException
	{
		super.readState(in);
		name = in.readUTF();
		attack = in.readInt();
		baseHp = in.readInt();
		currentHp = in.readInt();
		baseDefense = in.readInt();
		baseSpeed = in.readInt();
		baseHitRate = in.readInt();
		baseLuck = in.readInt();
		critRate = in.readInt();
		targetId = in.readInt();
		idleTicks = in.readInt();
		morale = in.readInt();
		dead = in.readBoolean();
		byte marker = 0;
		int i = 0;
		for (int l = 0; equipment != null && l < equipment.length; l++) {
			marker = in.readByte();
			if (marker == 1) {
				// the stored item id is skipped
				in.readInt();
				int kind = in.readInt();
				equipment[l] = new ProgressState(0);
				equipment[l].kind = kind;
				equipment[l].readFields(in);
			} else if (marker == 0) {
				equipment[l] = null;
			}
		}
		for (i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = (short) in.readInt();
		}
	}

	/**
	 * Type 0 is attack with the attack bonuses, 1 is defense with its bonuses, 2 is hit rate, 3 is
	 * speed and 4 is critRate scaled by critBonusPercent; any other type gives 0.
	 */
	public final int getValue(final int object, final int type) {
		int n = 0;
		switch (type) {
		case 0:
			n = applyAttackBonus(this.attack);
			break;
		case 1:
			n = getDefense();
			break;
		case 2:
			n = baseHitRate;
			break;
		case 3:
			n = baseSpeed;
			break;
		case 4:
			n = this.critRate * (100 + critBonusPercent) / 100;
			break;
		default:
			break;
		}
		return n;
	}

}
