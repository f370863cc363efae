/*
 * One piece of equipment: kind 1 is soldier equipment (/data/rzhuangbei.db), kind 3 tank equipment
 * (/data/chzhuangbei.db). A piece has a level (row, 0 to 9); its stats at every level are six ints,
 * the level 0 value of the table plus level times the table's growth. levelRows holds the stats of
 * all ten levels, baseRow those of level 0 (the base row), currentRow those of the current level (the
 * current row). counters holds the live counters the battle uses up (ammo in [1], the status a
 * missile carries in [5]) and mapCounters the counters the map restores; both start as copies of the
 * current row.
 */
package unnamed;

import java.io.IOException;

public final class ProgressState extends ActorBase {
	public static final int LEVELS = 10;
	public static final int STATS = 6;

	private static DataTable tankTable;
	private static DataTable soldierTable;

	/** the level, 0 to 9 */
	public int row;
	/** short code scripts ask for (isEquipment, getEquipmentLv) */
	public String code = "";
	/** battle effect played when the piece fires */
	public int effectId;
	/** battle sprite of the projectile, set by the battle */
	public int projectileSprite;
	public int[] baseRow;
	public int[] currentRow;
	public int[] counters;
	public int[] mapCounters;
	public int[][] levelRows;
	public int[][] gridTwo;
	public int[][] gridThree;
	public int[][] gridFour;

	public ProgressState() {
	}

	public ProgressState(int id) {
		this.id = id;
	}

	/**
	 * Opens an equipment table ahead of several loadData calls: 0 the tank table, 1 the soldier
	 * table.
	 */
	public static void beginLoad(int which) {
		try {
			if (which == 0 && tankTable == null) {
				tankTable = DataTable.load("/data/chzhuangbei.db");
			} else if (which == 1 && soldierTable == null) {
				soldierTable = DataTable.load("/data/rzhuangbei.db");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases both equipment tables.
	 */
	public static void endLoad() {
		if (tankTable != null) {
			tankTable.release();
			tankTable = null;
		}
		if (soldierTable != null) {
			soldierTable.release();
			soldierTable = null;
		}
	}

	/**
	 * Reads this piece's row (by id) from the table its kind selects and sets it to level 0.
	 */
	public final void loadData() {
		beginLoad(kind == 3 ? 0 : 1);
		DataTable table = kind == 3 ? tankTable : soldierTable;
		String[] fields = table.lookup("" + id);
		name = fields[1];
		type = Integer.parseInt(fields[2]);
		slot = Integer.parseInt(fields[3]);
		code = fields[4];
		description = fields[5];
		price = Integer.parseInt(fields[6]) * (100 - (Bonuses.priceDiscount + NoteMenu.discount)) / 100;
		effectId = Integer.parseInt(fields[7]);
		levelRows = new int[LEVELS][STATS];
		for (int level = 0; level < LEVELS; level++) {
			for (int k = 0; k < STATS; k++) {
				levelRows[level][k] = Integer.parseInt(fields[8 + k]) + level * Integer.parseInt(fields[8 + STATS + k]);
			}
		}
		baseRow = levelRows[0];
		moveTo(true, (short) 0);
	}

	/**
	 * Changes the level and refills the counters from the new current row.
	 *
	 * @param absolute true: the level becomes level (at most 9); false: it goes back by level
	 * @return this piece
	 */
	public final ProgressState moveTo(boolean absolute, short level) {
		row = absolute ? Math.min(level, LEVELS - 1) : row - level;
		currentRow = levelRows[row];
		counters = copy(currentRow);
		mapCounters = copy(currentRow);
		return this;
	}

	public final int[] getBaseRow() {
		return baseRow;
	}

	public final int[] getCurrentRow() {
		return currentRow;
	}

	/**
	 * @return the live counters: [0] attack, [1] ammo, [3] hit bonus, [5] speed or carried status
	 */
	public final int[] getCounters() {
		return counters;
	}

	/**
	 * Makes dst an independent copy of this piece.
	 */
	public final void copyTo(ProgressState dst) {
		dst.id = id;
		dst.kind = kind;
		dst.type = type;
		dst.slot = slot;
		dst.name = name;
		dst.code = code;
		dst.description = description;
		dst.price = price;
		dst.count = count;
		dst.stack = stack;
		dst.rare = rare;
		dst.flag = flag;
		dst.value = value;
		dst.row = row;
		dst.effectId = effectId;
		dst.projectileSprite = projectileSprite;
		dst.levelRows = new int[levelRows.length][];
		for (int i = 0; i < levelRows.length; i++) {
			dst.levelRows[i] = copy(levelRows[i]);
		}
		dst.baseRow = dst.levelRows[0];
		dst.currentRow = dst.levelRows[row];
		dst.counters = copy(counters);
		dst.mapCounters = copy(mapCounters);
	}

	private static int[] copy(int[] src) {
		int[] dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	/**
	 * Writes the whole piece (kind excepted), so that readFields needs no table.
	 */
	public final void writeFields(RecordDataStream out) throws IOException {
		out.writeInt(id);
		out.writeInt(type);
		out.writeInt(slot);
		out.writeUTF(name);
		out.writeUTF(code);
		out.writeUTF(description);
		out.writeInt(price);
		out.writeInt(effectId);
		out.writeInt(row);
		for (int level = 0; level < LEVELS; level++) {
			writeRow(out, levelRows[level]);
		}
		writeRow(out, counters);
		writeRow(out, mapCounters);
	}

	public final void readFields(RecordDataStream in) throws IOException {
		id = in.readInt();
		type = in.readInt();
		slot = in.readInt();
		name = in.readUTF();
		code = in.readUTF();
		description = in.readUTF();
		price = in.readInt();
		effectId = in.readInt();
		row = in.readInt();
		levelRows = new int[LEVELS][];
		for (int level = 0; level < LEVELS; level++) {
			levelRows[level] = readRow(in);
		}
		baseRow = levelRows[0];
		currentRow = levelRows[row];
		counters = readRow(in);
		mapCounters = readRow(in);
	}

	private static void writeRow(RecordDataStream out, int[] values) throws IOException {
		for (int k = 0; k < STATS; k++) {
			out.writeInt(values[k]);
		}
	}

	private static int[] readRow(RecordDataStream in) throws IOException {
		int[] values = new int[STATS];
		for (int k = 0; k < STATS; k++) {
			values[k] = in.readInt();
		}
		return values;
	}

	public final void loadState(RecordDataStream in) throws IOException {
		kind = in.readInt();
		readFields(in);
	}

	public final void saveState(RecordDataStream out) throws IOException {
		out.writeInt(kind);
		writeFields(out);
	}

	public final void loadDetails(RecordDataStream in) throws IOException {
		kind = in.readInt();
		readFields(in);
	}

	public final void saveDetails(RecordDataStream out) throws IOException {
		out.writeInt(kind);
		writeFields(out);
	}
}
