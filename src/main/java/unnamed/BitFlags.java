/*
 * Static bit set shared across callers; isFlagSet tests bits, testAndClearFlag tests and consumes
 * them.
 */
package unnamed;

public final class BitFlags {

    public static int[] keyCodes;

    public static int flags = 0;

    public static boolean isFlagSet(int flag) {
        return (flags & flag) != 0;
    }

    public static boolean testAndClearFlag(int flag) {
        boolean wasSet = (flags & flag) != 0;
        // flag ^ -1 equals ~flag, so only the given bits clear.
        flags &= flag ^ (-1);
        return wasSet;
    }
}
