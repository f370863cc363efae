/*
 * Plays a sprite in a loop, and when loopLimit is set it hides the sprite and starts onFinish
 * after that many passes.
 */
package unnamed;

public final class LoopSprite extends Actor2 {
	public int startFrame;

	private int loopCount;

	public int loopLimit = -1;

	public LoopSprite() {
	}

	public LoopSprite(int frame) {
		this.startFrame = frame;
	}

	// loops the sprite; with a limit set, hides it after that many passes
	@Override
	public final void advanceFrame()
	{
		if (sprite == null || !visible)
			return;
		// A pass is counted at each call that finds the last frame. Without a limit, the frame
		// wraps to 0 at the end.
		if (loopLimit != -1) {
			if (sprite.getFrame() == sprite.getFrameCount() - 1) {
				loopCount++;
			}
			if (loopCount >= loopLimit) {
				this.visible = false;
				if (onFinish != null) {
					onFinish.setRunning(true);
				}
			}
			this.sprite.nextFrame();
			return;
		} else {
			if (sprite.getFrame() >= sprite.getFrameCount() - 1) {
				sprite.setFrame(0);
			}
			sprite.nextFrame();
		}
	}

}
