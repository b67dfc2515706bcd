package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.function.Consumer;

/**
 * Result consumer: kinds 0 to 2 show a film, series or channel favourite flag on a search result
 * card; kind 3 is the player's re-login, after which the stream is played again.
 */
public final class AuthSuccessHandler implements Consumer<Object> {
    public final Object target;
    public final int kind;

    public AuthSuccessHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        if (kind == 3) {
            VideoPlayerActivity activity = (VideoPlayerActivity) target;
            activity.runOnUiThread(new ActivityAction(activity, 22));
            return;
        }
        ContentViewHolder holder = (ContentViewHolder) target;
        boolean favorite = Boolean.TRUE.equals(result);
        holder.itemView.post(() -> holder.setFavorite(favorite));
    }
}
