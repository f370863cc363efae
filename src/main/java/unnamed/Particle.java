/*
 * One falling map particle: an actor that the map moves by its velocity on every paint.
 */
package unnamed;

public final class Particle extends Actor2 {
	public short velocityX;
	public short velocityY;
}
