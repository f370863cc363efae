/*
 * Animated sprite: a set of actions (animation rows), each a list of frames cut from one image.
 * The frame tables are read from a .sprite file (layout: the README's "Layouts the code reads") and shared by copies;
 * each copy keeps its own action, frame, loop flag and position. A sprite whose file is missing
 * stays empty: it has no frames, counts as finished and draws nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	// per frame: sx, sy, w, h, dx, dy, ax, ay
	private static final int FRAME_SIZE = 8;

	/** the sprite path given to load; the key of ResourceLoader's sprite cache */
	public String key;

	private Image image;

	// frames[action] holds FRAME_SIZE shorts per frame
	private short[][] frames = new short[0][];

	private int action;

	private int frame;

	private boolean loop = true;

	private int x;

	private int y;

	public Sprite(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Shares the tables and the image of src; starts at action 0, frame 0, looping. */
	public Sprite(Sprite src) {
		this.key = src.key;
		this.image = src.image;
		this.frames = src.frames;
		this.x = src.x;
		this.y = src.y;
	}

	public void load(String spritePath, Image img) throws IOException {
		this.key = spritePath;
		this.image = img;
		InputStream in = "".getClass().getResourceAsStream(spritePath);
		if (in == null) {
			return;
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			short[][] table = new short[dis.readUnsignedShort()][];
			for (int a = 0; a < table.length; a++) {
				table[a] = new short[dis.readUnsignedShort() * FRAME_SIZE];
				for (int i = 0; i < table[a].length; i++) {
					table[a][i] = dis.readShort();
				}
			}
			this.frames = table;
		} finally {
			dis.close();
		}
	}

	public void setImage(Image img) {
		this.image = img;
	}

	public void release() {
		ResourceLoader.evictSprite(this);
		image = null;
	}

	/** Selects an animation row; the same action keeps its frame, a new one starts at frame 0. */
	public void setAction(int a) {
		if (a == action || a < 0 || a >= frames.length) {
			return;
		}
		action = a;
		frame = 0;
	}

	public int getAction() {
		return action;
	}

	public int getActionCount() {
		return frames.length;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int f) {
		frame = f;
	}

	/** Frames in the current action. */
	public int getFrameCount() {
		return action < frames.length ? frames[action].length / FRAME_SIZE : 0;
	}

	/** One step; wraps to 0 when looping, else stays on the last frame. */
	public void nextFrame() {
		int count = getFrameCount();
		if (count == 0) {
			return;
		}
		frame++;
		if (frame >= count) {
			frame = loop ? 0 : count - 1;
		}
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/** True on the last frame of the current action (or when there are no frames). */
	public boolean isFinished() {
		return frame >= getFrameCount() - 1;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/** Draws the current frame with its reference point at (px, py). */
	public void drawAt(Graphics g, int px, int py) {
		if (image == null || frame < 0 || frame >= getFrameCount()) {
			return;
		}
		short[] f = frames[action];
		int i = frame * FRAME_SIZE;
		g.drawRegion(image, f[i], f[i + 1], f[i + 2], f[i + 3], 0, px + f[i + 4], py + f[i + 5],
				Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g) {
		drawAt(g, x, y);
	}

	public int getWidth() {
		return value(2);
	}

	public int getHeight() {
		return value(3);
	}

	/** Anchor point of frame f of action a, relative to the draw point; p is unused (one point per frame). */
	public int getAnchorX(int p, int a, int f) {
		return anchor(a, f, 6);
	}

	public int getAnchorY(int p, int a, int f) {
		return anchor(a, f, 7);
	}

	private int value(int field) {
		if (frame < 0 || frame >= getFrameCount()) {
			return 0;
		}
		return frames[action][frame * FRAME_SIZE + field];
	}

	private int anchor(int a, int f, int field) {
		if (a < 0 || a >= frames.length || f < 0 || f >= frames[a].length / FRAME_SIZE) {
			return 0;
		}
		return frames[a][f * FRAME_SIZE + field];
	}
}
