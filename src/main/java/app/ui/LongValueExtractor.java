package app.ui;

import java.util.function.ToLongFunction;

/**
 * Extracts the long key of an ItemKey.
 *
 */
public final class LongValueExtractor implements ToLongFunction {
    /**
     * Raw interface: any argument that is not an ItemKey throws ClassCastException.
     */
    @Override
    public final long applyAsLong(Object obj) {
        return ((ItemKey) obj).key;
    }
}
