package androidx.media3.datasource.cache;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.Comparator;

import app.ui.ChannelVisibilityItem;

/**
 * App comparator the minifier put in this package. Kind 11: channels of the visibility list in the
 * provider's order (originalPosition). Kind 19: the player's related films by title.
 */
public final class a_2 implements Comparator {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        if (kind == 19) {
            String a = FilmsActivity.extractTitle(first), b = FilmsActivity.extractTitle(second);
            return String.CASE_INSENSITIVE_ORDER.compare(a != null ? a : "", b != null ? b : "");
        }
        return Integer.compare(((ChannelVisibilityItem) first).originalPosition, ((ChannelVisibilityItem) second).originalPosition);
    }
}
