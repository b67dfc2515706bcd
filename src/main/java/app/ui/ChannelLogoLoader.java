package app.ui;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Loads, off the main thread, the programme a channel of the search results airs now (a list of
 * at most one), for LogoLoadCallback2; none airing is an error, which hides the row's indicator.
 */
public final class ChannelLogoLoader implements Callable {
    public final int kind;
    public final SearchResultsAdapter presenter;
    public final ChaineTVEntity channel;

    public ChannelLogoLoader(SearchResultsAdapter presenter, ChaineTVEntity channel, int kind) {
        this.kind = kind;
        this.presenter = presenter;
        this.channel = channel;
    }

    @Override
    public final Object call() {
        EPGEntity now = presenter.database.epgDao().findProgramAt(channel.playlistId, channel.tvgId, DateUtils.currentTimeString());
        if (now == null) {
            throw new IllegalStateException("no programme now on " + channel.tvgId);
        }
        ArrayList programs = new ArrayList();
        programs.add(now);
        return programs;
    }
}
