/*
 * Holds a name, a count and a two-dimensional byte array, with no behaviour.
 */
package unnamed;

public final class FrameData {

	String name;
	int count;
	byte[][] data;

}
