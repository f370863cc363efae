/*
 * Base of the two kinds of party member, BattleUnit (tank) and Block (soldier). On the map a member
 * is a walker (a NormalNpc that follows the one ahead of it through a queue of waypoint tiles); in
 * battle it holds its slot, status bits and damage popup. The statics hold what the party shares:
 * the goods list (soldier items, kind 0, and soldier equipment, kind 1), the equips list (tank
 * items, kind 2, and tank equipment, kind 3), the money and the chip bonuses FontHolder saves.
 * Each list has 99 slots with a count per slot; a slot that runs empty is set to null and the
 * others keep their index, so indices held by the battle menus stay valid.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Bonuses extends NormalNpc {

	/** party inventory: goods = kinds 0 and 1, equips = kinds 2 and 3 */
	public static ActorBase[] goods = new ActorBase[99];
	public static int[] goodsCounts = new int[99];
	/** number of occupied goods slots */
	public static int goodsCount;
	public static ActorBase[] equips = new ActorBase[99];
	public static int[] equipCounts = new int[99];
	/** number of occupied equips slots */
	public static int equipCount;
	/** party money; the callers cap it at 9999999 */
	public static int money;
	/**
	 * Chip bonuses (FontHolder.applyEffects, saved in this order): healBonusFlat / healBonusPercent are the flat and
	 * percent bonus of healing items, priceDiscount the price discount in percent, escapeBonus the escape bonus,
	 * moneyBonusFlat / moneyBonusPercent the flat and percent bonus of the money won in battle.
	 */
	public static short healBonusFlat;
	public static short healBonusPercent;
	public static short priceDiscount;
	public static short escapeBonus;
	public static short moneyBonusFlat;
	public static short moneyBonusPercent;
	/** chip effect types 12 to 15, one bit per type */
	public static int chipEffectBits;

	public String name;
	/** type id: 100-105 soldiers, 120-126 tanks (column 0 of chushi.db, ids of /regActor.s) */
	public int typeId;
	/** row of this type in the ActorTable arrays */
	public int typeIndex;
	/** status bits, tested with hasStatus */
	public int status;
	/** set when the hp changed, so the battle draws the damage number */
	public boolean showDamage;
	/** crit rate, column 7 of chushi.db */
	public int critRate;
	public boolean dead;
	/** the last hp change */
	public int lastDamage;
	// damage popup
	public int damageOffsetX;
	public int damageOffsetY;
	public short damageFrame;
	public boolean critical;
	// battle slot
	public int posX;
	public int posY;
	public int spriteIndex;
	public int selectIndex;
	public int savedCursor;
	public int statusTurns;
	public int burnTurns;
	// map walker
	public String mapName;
	public boolean active = true; // the map draws a unit while active (boarding clears the soldier's)
	public boolean linked;
	public boolean selected;
	public boolean inTeam;
	public int pathMode;
	public int rideMode;
	public int blocked;
	public int stepX;
	public int stepY;
	public int actionFrame;
	public int actionTime;
	public Sprite deadSprite;
	/** the map sprite restored after battle */
	public Sprite fieldSprite;
	/** waypoint tiles, each an int[] {x, y} */
	private Vector path = new Vector();

	/**
	 * @return the equipment slots of this member
	 */
	public abstract ProgressState[] getItems();

	public int getId() {
		return typeId;
	}

	public final void setTypeId(int id) {
		this.typeId = id;
	}

	public final boolean hasStatus(int type) {
		return (status & (1 << type)) != 0;
	}

	/**
	 * Draws one icon per status bit set, stacked upwards from (x, y). The icons are squares side by
	 * side in one strip, bit 1 first, up to bit 5.
	 */
	public final void drawStatus(Graphics g, Image icons, int x, int y) {
		int size = icons.getHeight();
		for (int bit = 1; bit <= 5; bit++) {
			if (hasStatus(bit)) {
				g.drawRegion(icons, (bit - 1) * size, 0, size, size, 0, x, y, Graphics.LEFT | Graphics.BOTTOM);
				y -= size;
			}
		}
	}

	/**
	 * Clears the turn counters and the damage popup when a battle ends; the status bits stay.
	 */
	public final void resetBattle() {
		statusTurns = 0;
		burnTurns = 0;
		showDamage = false;
		lastDamage = 0;
		damageOffsetX = 0;
		damageOffsetY = 0;
		damageFrame = 0;
		critical = false;
	}

	public final int getTargetX() {
		return pixelTargetX;
	}

	public final int getTargetY() {
		return pixelTargetY;
	}

	public final int getTargetTileX() {
		return tileX;
	}

	public final int getTargetTileY() {
		return tileY;
	}

	public final int getSpeedX() {
		return speedX;
	}

	public final int getSpeedY() {
		return speedY;
	}

	/**
	 * Turns a walking action (4 to 7) into the standing one of the same direction (0 to 3).
	 */
	public final void stop() {
		int dir = getDirection();
		if (dir >= 0) {
			setFrame(dir);
		}
	}

	/**
	 * @return true while the walker is on its way or has waypoints left
	 */
	public final boolean isWalking() {
		return getPixelX() != pixelTargetX || getPixelY() != pixelTargetY || !path.isEmpty();
	}

	public final void addWaypoint(int x, int y) {
		path.addElement(new int[] { x, y });
	}

	/**
	 * @return the next waypoint {x, y}, removed from the queue, or null when none is left
	 */
	public final int[] nextStep() {
		if (path.isEmpty()) {
			return null;
		}
		int[] step = (int[]) path.elementAt(0);
		path.removeElementAt(0);
		return step;
	}

	public final void clearPath() {
		path.removeAllElements();
	}

	public final int getAction() {
		return sprite.getAction();
	}

	/**
	 * Takes over another member's animation (getting into or out of a vehicle).
	 */
	public final void setAction(int action, int frame, int time) {
		setFrame(action);
		sprite.setFrame(frame);
		actionFrame = frame;
		actionTime = time;
	}

	public void writeState(RecordDataStream out) throws IOException {
		super.writeState(out);
		out.writeInt(typeId);
		out.writeInt(typeIndex);
		out.writeUTF(mapName);
		out.writeInt(status);
		out.writeBoolean(inTeam);
		out.writeBoolean(active);
		out.writeBoolean(linked);
		out.writeBoolean(selected);
	}

	public void readState(RecordDataStream in) throws IOException {
		super.readState(in);
		typeId = in.readInt();
		typeIndex = in.readInt();
		mapName = in.readUTF();
		status = in.readInt();
		inTeam = in.readBoolean();
		active = in.readBoolean();
		linked = in.readBoolean();
		selected = in.readBoolean();
	}

	/**
	 * Empties both lists and the money (new game).
	 */
	public static void reset() {
		goods = new ActorBase[99];
		goodsCounts = new int[99];
		goodsCount = 0;
		equips = new ActorBase[99];
		equipCounts = new int[99];
		equipCount = 0;
		money = 0;
	}

	/**
	 * Adds one item: kind 0 to goods, kind 2 to equips; it stacks on an entry with the same id.
	 */
	public static void addItem(Item item) {
		if (item.kind == 0) {
			goodsCount += addTo(goods, goodsCounts, item);
		} else if (item.kind == 2) {
			equipCount += addTo(equips, equipCounts, item);
		}
	}

	/**
	 * Adds one piece of equipment: kind 1 to goods, kind 3 to equips; it stacks on an entry with
	 * the same id and level.
	 */
	public static void addEquipment(ProgressState part) {
		if (part.kind == 1) {
			goodsCount += addTo(goods, goodsCounts, part);
		} else if (part.kind == 3) {
			equipCount += addTo(equips, equipCounts, part);
		}
	}

	/** @return 1 when a new slot was taken, else 0 */
	private static int addTo(ActorBase[] list, int[] counts, ActorBase entry) {
		int index = findSame(list, entry);
		if (index != -1) {
			counts[index]++;
			return 0;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i] == null) {
				list[i] = entry;
				counts[i] = 1;
				return 1;
			}
		}
		return 0;
	}

	private static int findSame(ActorBase[] list, ActorBase entry) {
		for (int i = 0; i < list.length; i++) {
			ActorBase e = list[i];
			if (e != null && e.id == entry.id && e.kind == entry.kind
					&& (!(e instanceof ProgressState) || ((ProgressState) e).row == ((ProgressState) entry).row)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes one piece of this equipment (same id, kind and level) out of the inventory: the member
	 * now wears it.
	 */
	public static void registerEquipment(ProgressState part) {
		if (part.kind == 1) {
			int index = findSame(goods, part);
			if (index != -1) {
				removeGoods(index);
			}
		} else if (part.kind == 3) {
			int index = findSame(equips, part);
			if (index != -1) {
				removeEquip(index);
			}
		}
	}

	/**
	 * Removes one from the goods slot; the slot is emptied when its count reaches 0.
	 */
	public static void removeGoods(int index) {
		if (--goodsCounts[index] <= 0) {
			goodsCounts[index] = 0;
			goods[index] = null;
			goodsCount--;
		}
	}

	/**
	 * Removes one from the equips slot; the slot is emptied when its count reaches 0.
	 */
	public static void removeEquip(int index) {
		if (--equipCounts[index] <= 0) {
			equipCounts[index] = 0;
			equips[index] = null;
			equipCount--;
		}
	}

	/**
	 * Uses up one tank item of the equips slot in battle.
	 *
	 * @return false when the slot is used up
	 */
	public static boolean useHeroItem(int index) {
		removeEquip(index);
		return equips[index] != null;
	}

	/**
	 * Uses up one soldier item of the goods slot in battle.
	 *
	 * @return false when the slot is used up
	 */
	public static boolean useMachineItem(int index) {
		removeGoods(index);
		return goods[index] != null;
	}

	public static int countGoods(int id) {
		return count(goods, goodsCounts, id);
	}

	public static int countEquipGoods(int id) {
		return count(equips, equipCounts, id);
	}

	private static int count(ActorBase[] list, int[] counts, int id) {
		int n = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null && list[i].id == id) {
				n += counts[i];
			}
		}
		return n;
	}

	/**
	 * @param kind 0 or 1 asks the goods list, 2 or 3 the equips list
	 * @return true while the list has a free slot
	 */
	public static boolean hasSpace(int kind) {
		if (kind == 0 || kind == 1) {
			return goodsCount < goods.length;
		}
		return equipCount < equips.length;
	}

	/**
	 * Equips part on unit, or with part null takes off the piece in slot (every slot for -1).
	 * With move, the piece taken off goes back to the inventory and part is taken out of it.
	 *
	 * @param isSoldier unit is a Block (slots 0 to 2), else a BattleUnit (slots 0 to 3)
	 * @param slot      the slot, or -1 for part.slot
	 */
	public static void applyEquipment(ProgressState part, boolean move, boolean isSoldier, Bonuses unit, int slot) {
		if (part != null) {
			putInSlot(unit, isSoldier, slot == -1 ? part.slot : slot, part, move);
			return;
		}
		ProgressState[] slots = unit.getItems();
		for (int i = 0; i < slots.length; i++) {
			if (slot == -1 || slot == i) {
				putInSlot(unit, isSoldier, i, null, move);
			}
		}
	}

	private static void putInSlot(Bonuses unit, boolean isSoldier, int slot, ProgressState part, boolean move) {
		if (isSoldier) {
			Block block = (Block) unit;
			switch (slot) {
			case 0:
				block.equipSlot0(part, move);
				break;
			case 1:
				block.equipSlot1(part, move);
				break;
			case 2:
				block.equipSlot2(part, move);
				break;
			default:
				break;
			}
		} else {
			BattleUnit tank = (BattleUnit) unit;
			switch (slot) {
			case 0:
				tank.setWeapon(part, move);
				break;
			case 1:
				tank.setShield(part, move);
				break;
			case 2:
				tank.setHelmet(part, move);
				break;
			case 3:
				tank.setEngine(part, move);
				break;
			default:
				break;
			}
		}
	}
}
