/*
 * Base for anything drawn on the grid: it holds a sprite, a cell position and its pixel position,
 * and a state that doubles as the current frame id. advanceFrame is called once per tick; while
 * playing it stops on the last frame and starts the onFinish and onLoop calls once.
 * updateFromTrigger rearms this, and writeTo and readFrom save position, state and visibility in
 * matching order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor2 {

	public Sprite sprite;

	public boolean playing;
	public int frameIndex;
	protected int pixelX;
	protected int pixelY;
	protected int cellX;
	protected int cellY;
	public int state;

	public ApiCall onFinish;

	private int loopCounter;
	public boolean locked = false;
	public boolean visible = true;

	public ApiCall onHit;

	public String label;

	public short cellXShort;

	public short cellYShort;

	public short pixelXShort;
	public short pixelYShort;
	public ApiCall onLoop;

	// cells are 24 pixels; x is the cell centre, y its bottom edge
	public void setGridPosition(int col, int row) {
		this.cellX = col;
		this.cellY = row;
		cellXShort = (short) col;
		cellYShort = (short) row;
		// Column 2, row 3 gives pixel x 2 * 24 + 12 = 60 and y 4 * 24 = 96.
		pixelX = col * 24 + 12;
		pixelY = (row + 1) * 24;
	}

	public final void setPixelPosition(int x, int y)
	{
		pixelX = x;
		pixelY = y;
	}

	public final int getTileX() {
		return cellX;
	}

	public final int getTileY() {
		return cellY;
	}

	public final int getPixelX()
	{
		return pixelX;
	}

	public final int getPixelY()
	{
		return pixelY;
	}

	/**
	 * Frame ids at or beyond getFrameTotal are ignored, and state changes only when the frame
	 * actually changes.
	 */
	public final void setFrame(int frameId)
	{
		if (frameId >= sprite.getActionCount())
			return;
		if (sprite.getAction() != frameId) {
			sprite.setAction(frameId);
			this.state = frameId;
		}
	}

	public void advanceFrame()
	{
		if (sprite == null || !visible)
			return;
		// loopCounter lets the callbacks start only on the first arrival at the last frame; later
		// ticks return without advancing until updateFromTrigger resets the counter.
		if (playing) {
			if (sprite.getFrame() >= sprite.getFrameCount() - 1) {
				loopCounter++;
				if (loopCounter <= 1) {
					if (onFinish != null) {
						onFinish.setRunning(true);
					}
					if (onLoop != null) {
						onLoop.setRunning(true);
					}
				}
				return;
			}
			this.sprite.nextFrame();
			return;
		}
		this.sprite.nextFrame();
	}

	public void paint(Graphics g, int x, int y)
	{
		if (sprite == null || !visible)
			return;
		sprite.drawAt(g, x, y);
	}

	public void writeTo(RecordDataStream out)
			throws IOException {
		// The short copies of the positions are not written, so they keep their old values after
		// readFrom.
		out.writeUTF(label);
		out.writeInt(pixelX);
		out.writeInt(pixelY);
		out.writeInt(cellX);
		out.writeInt(cellY);
		out.writeInt(state);
		out.writeBoolean(this.visible);
		System.out.println("is Show =" + this.visible);
	}

	public void readFrom(RecordDataStream in) throws IOException
	{
		label = in.readUTF();
		pixelX = in.readInt();
		pixelY = in.readInt();
		cellX = in.readInt();
		cellY = in.readInt();
		state = in.readInt();
		visible = in.readBoolean();
	}

	/**
	 * States 0 to 3 and 4 to 7 both map to directions 0 to 3; any other state gives -1.
	 */
	public final byte getDirection()
	{
		byte dir = -1;
		switch (state) {
		case 0:
		case 4:
			dir = 0;
			break;
		case 1:
		case 5:
			dir = 1;
			break;
		case 2:
		case 6:
			dir = 2;
			break;
		case 3:
		case 7:
			dir = 3;
			break;
		default:
			break;
		}
		return dir;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void callFunction(String function) {
		if (onFinish != null) {
			onFinish.callFunctionByName(function);
		}
	}

	public final void updateFromTrigger(ApiCall call) {
		// The callbacks are set running only while playing is false, and loopCounter is cleared so
		// the next end of the animation fires them again.
		playing = call.readBoolean();
		if (onFinish != null) {
			onFinish.setRunning(!playing);
		}
		if (onLoop != null) {
			onLoop.setRunning(!playing);
		}
		loopCounter = 0;
	}

}
