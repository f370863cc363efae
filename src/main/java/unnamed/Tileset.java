/*
 * A tile set: the tile image (24 x 24 tiles, left to right then top to bottom) and one
 * PackedArray per tile with its passability, draw pass, entry attribute and animation.
 * frames[j] is the tile drawn in place of tile j; TileMap.updateTiles changes it for
 * animated tiles.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tileset {
	public PackedArray[] tiles;
	public int[] frames;
	public Image image;
	private int imageColumns;

	// reads path + ".tls" and path + ".png"; null when either fails
	public static Tileset load(String path) {
		try {
			InputStream in = "a".getClass().getResourceAsStream(path + ".tls");
			Tileset set = new Tileset();
			int count = GameUtil.readShort(in, 1);
			set.tiles = new PackedArray[count];
			set.frames = new int[count];
			for (int i = 0; i < count; i++) {
				int type = GameUtil.readUnsignedByte(in);
				int width = GameUtil.readUnsignedByte(in);
				int height = GameUtil.readUnsignedByte(in);
				int[] anim = null;
				int animCount = GameUtil.readUnsignedByte(in);
				if (animCount > 0) {
					anim = new int[animCount];
					for (int j = 0; j < animCount; j++) {
						anim[j] = GameUtil.readInt(in, 1);
					}
				}
				set.tiles[i] = new PackedArray(type, width, 0, 0, height, anim);
				// updateTiles starts an animation when it finds -1
				set.tiles[i].offset = -1;
				set.frames[i] = i;
			}
			in.close();
			set.image = Image.createImage(path + ".png");
			set.imageColumns = set.image.getWidth() / 24;
			return set;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final PackedArray getTile(int id) {
		if (id < 0 || id >= tiles.length) {
			return null;
		}
		return tiles[id];
	}

	// draws the current frame of tile tileId with its top-left corner at x,y; transform is a
	// MIDP Sprite TRANS_ value
	public final void draw(Graphics g, int x, int y, int tileId, int transform) {
		int frame = frames[tileId];
		g.drawRegion(image, (frame % imageColumns) * 24, (frame / imageColumns) * 24, 24, 24,
				transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
