/*
 * Full-screen transition layer (level 1501) started by the script API "toEffect". BeginMidlet
 * clears the layer stack, pushes this layer alone and fills in the fields below. Each frame update
 * advances the effect, and render draws lastMapScene with black over it. When the effect is over,
 * midlet.handleEvent(1501, effectType, 0, null) is called once. An open effect is then removed by
 * BeginMidlet; a close effect stays and keeps the screen black until the script shows the map.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectScene extends Screen {

	/** The map drawn under the effect; the map is not a layer while the effect runs. */
	public static MapApiHandler lastMapScene;
	/** Only ever cleared ("toBlack", new map, back to menu). */
	public static Object currentEffect;
	/** 1 or 3 close (to black), 2 or 4 open (reveal the map). */
	public int effectType;
	/** Corner the sweep starts from: (0,0) for close, (screenWidth,screenHeight) for open. */
	public int centerX, centerY;
	/** Style: 0 corner sweep, 1 blinds, 2 iris, 3 tile grid. */
	public int phase;
	/** Style 3: half size of a grid cell; a cell is 2*tileWidth wide. */
	public int tileWidth, tileHeight;
	public short cols, rows;
	/** Style 3: black square half size of each cell; below 0 is a start delay. */
	public short[][] cells;
	/** Style 3: wave front, cells [0,maxX)x[0,maxY) grow (close), [maxX,cols)x[maxY,rows) shrink (open). */
	public int maxX, maxY;
	/** Longest run of the effect in ms, one frame counted as 80 ms. */
	public int duration;
	private int frame;
	private boolean done;

	// frames of the styles 0..2
	private static final int STEPS = 10;
	// height of one blind of style 1
	private static final int BLIND = 16;

	private boolean isClose() {
		return effectType == 1 || effectType == 3;
	}

	public final void render(Graphics g) {
		int w = Screen2.screenWidth;
		int h = Screen2.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		if (done && isClose()) {
			g.fillRect(0, 0, w, h);
			return;
		}
		if (lastMapScene != null) {
			lastMapScene.draw(g);
			g.setClip(0, 0, w, h);
		} else {
			g.fillRect(0, 0, w, h);
		}
		g.setColor(0);
		// covered part, 0..STEPS
		int c = frame > STEPS ? STEPS : frame;
		if (!isClose()) {
			c = STEPS - c;
		}
		switch (phase) {
		case 0: {
			int bw = w * c / STEPS;
			int bh = h * c / STEPS;
			g.fillRect(centerX == 0 ? 0 : w - bw, centerY == 0 ? 0 : h - bh, bw, bh);
			break;
		}
		case 1: {
			int bh = BLIND * c / STEPS;
			for (int y = 0; y < h; y += BLIND) {
				g.fillRect(0, y, w, bh);
			}
			break;
		}
		case 2: {
			int hw = (w >> 1) * (STEPS - c) / STEPS;
			int hh = (h >> 1) * (STEPS - c) / STEPS;
			g.fillRect(0, 0, w, (h >> 1) - hh);
			g.fillRect(0, (h >> 1) + hh, w, h - (h >> 1) - hh);
			g.fillRect(0, (h >> 1) - hh, (w >> 1) - hw, hh << 1);
			g.fillRect((w >> 1) + hw, (h >> 1) - hh, w - (w >> 1) - hw, hh << 1);
			break;
		}
		case 3:
			for (int i = 0; i < cols; i++) {
				for (int j = 0; j < rows; j++) {
					int s = cells[i][j];
					if (s > tileWidth) {
						s = tileWidth;
					}
					if (s > 0) {
						g.fillRect(i * 2 * tileWidth + tileWidth - s, j * 2 * tileHeight + tileHeight - s, s << 1, s << 1);
					}
				}
			}
			break;
		}
	}

	public final void update() {
		if (done) {
			return;
		}
		frame++;
		boolean over;
		if (phase == 3) {
			over = stepCells();
		} else {
			over = frame >= STEPS;
		}
		if (over || frame * 80 >= duration) {
			done = true;
			midlet.handleEvent(1501, effectType, 0, null);
		}
	}

	/** Moves the wave front one cell and grows (close) or shrinks (open) the cells behind it; true when all are done. */
	private boolean stepCells() {
		boolean close = isClose();
		if (close) {
			if (maxX < cols) {
				maxX++;
			}
			if (maxY < rows) {
				maxY++;
			}
		} else {
			if (maxX > 0) {
				maxX--;
			}
			if (maxY > 0) {
				maxY--;
			}
		}
		boolean over = true;
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				if (close) {
					if (i < maxX && j < maxY && cells[i][j] < tileWidth) {
						cells[i][j] += 2;
					}
					if (cells[i][j] < tileWidth) {
						over = false;
					}
				} else {
					if (i >= maxX && j >= maxY && cells[i][j] > 0) {
						cells[i][j] -= 2;
					}
					if (cells[i][j] > 0) {
						over = false;
					}
				}
			}
		}
		return over;
	}

	public final void onShow() {
	}

	// no keys during the effect
	public final void onHide() {
	}
}
