package unnamed;

/**
 * Defines a base class for objects with a position in the game world.
 */
public abstract class Position {
	/** The X-coordinate of this object. */
	protected int posX = 0;

	/** The Y-coordinate of this object. */
	protected int posY = 0;

	/**
	 * Gets the X-coordinate of this object.
	 */
	public final int getPosX() {
		return posX;
	}

	/**
	 * Gets the Y-coordinate of this object.
	 */
	public final int getPosY() {
		return posY;
	}
}
