package app.ui;

import android.view.View;
import com.albevo.wave_iptv.ChaineTVEntity;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * The result of ChannelLogoLoader on the main thread: kind 0 shows the programme airing now on the
 * channel's row (as MultiStageResultConsumer does for a search row), kind 1 hides the indicator.
 */
public final class LogoLoadCallback2 implements Consumer {
    public final SearchResultsAdapter presenter;
    public final ContentViewHolder holder;
    public final ChaineTVEntity channel;
    public final int kind;

    public LogoLoadCallback2(SearchResultsAdapter presenter, ContentViewHolder holder, ChaineTVEntity channel, int kind) {
        this.presenter = presenter;
        this.holder = holder;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) throws Throwable {
        if (kind == 0) {
            new MultiStageResultConsumer(presenter, System.currentTimeMillis(), holder, channel, channel.channelId).accept(result);
        } else if (holder.ratingText != null) {
            holder.ratingText.setVisibility(View.GONE);
        }
    }
}
