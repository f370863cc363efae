/*
 * Stores a grid's width and height in one byte each, plus an array of int entries that each pack
 * two 16-bit values, read at the current index.
 */
package unnamed;

public final class PackedArray {
    public byte type;
    private byte width;
    private byte height;
    private int[] data;
    int index;
    long offset;

    public PackedArray(int type, int width, int ext_unused1, int ext_unused2, int height, int[] data) {
        this.type = (byte) type;
        this.width = (byte) width;
        this.height = (byte) height;
        this.data = data;
    }

    public final int getWidth() {
        // Masking makes the stored byte unsigned, so the range is 0 to 255; a width of 200 is
        // stored as -56 and read back as 200.
        return this.width & 0xff;
    }

    public final int getHeight() {
        return this.height & 0xff;
    }

    public final int getLength() {
        // A null array counts as empty, so any read through getAt then throws.
        if (this.data == null) {
            return 0;
        }
        return this.data.length;
    }

    private int getAt(int i) {
        if (i < 0 || i >= getLength()) {
            throw new IndexOutOfBoundsException();
        }
        return this.data[i];
    }

    // each entry packs two 16-bit values
    public final int getHigh() {
        // The entry 0x00030005 gives 3 here and 5 from getLow.
        return (getAt(this.index) >> 16) & 65535;
    }

    public final int getLow() {
        return getAt(this.index) & 65535;
    }
}
