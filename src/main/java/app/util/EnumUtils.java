package app.util;

/**
 * The minifier stored small enums as ints counted from 1 (0 being null); this gives the ordinal
 * back.
 */
public final class EnumUtils {
    private EnumUtils() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
