package androidx.media3.datasource.cache;

import java.util.Comparator;

import app.ui.ChannelVisibilityItem;

/**
 * App comparator the minifier put in this package. Kind 11: channels of the visibility list in the
 * provider's order (originalPosition).
 */
public final class a_2 implements Comparator<ChannelVisibilityItem> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(ChannelVisibilityItem first, ChannelVisibilityItem second) {
        return Integer.compare(first.originalPosition, second.originalPosition);
    }
}
