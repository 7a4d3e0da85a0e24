package common;

/**
 * The menu icon values that the menus take a copy of.
 */
public final class Icons {
    /**
     * Eight entries, each 0 until set.
     */
    public static final int[] images = new int[8];
}
