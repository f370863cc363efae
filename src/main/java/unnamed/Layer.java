/*
 * One tile layer of a map: a grid of packed cells, read from the .m file. Each cell holds the
 * tileset index + 1 in bits 12-15 (0 = empty), the transform in bits 9-11 and the tile id + 1 in
 * bits 0-8.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Layer {
	// pixel advance per column and per row
	public int stepX = 24;
	public int stepY = 24;

	private int columns;
	private int rows;
	private int[] cells;

	// u16 columns, u16 rows, then columns * rows u16 cells row by row, all little-endian
	public static Layer read(InputStream in) throws IOException {
		Layer layer = new Layer();
		layer.columns = GameUtil.readShort(in, 1);
		layer.rows = GameUtil.readShort(in, 1);
		layer.cells = new int[layer.columns * layer.rows];
		for (int i = 0; i < layer.cells.length; i++) {
			layer.cells[i] = GameUtil.readShort(in, 1);
		}
		return layer;
	}

	public final int getValue(int col, int row) {
		return cells[row * columns + col];
	}
}
