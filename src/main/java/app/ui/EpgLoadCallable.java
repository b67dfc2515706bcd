/*
 * Looks up the channel whose tvg id matches an EPG entry's channel key, through the channel DAO of
 * the adapter's database, and returns it from call so the lookup can run as a Callable.
 */
package app.ui;

import com.albevo.wave_iptv.EPGEntity;

import java.util.concurrent.Callable;

public final class EpgLoadCallable implements Callable {
    public final int action;
    public final SearchResultsAdapter handler;
    public final EPGEntity epg;

    public EpgLoadCallable(SearchResultsAdapter handler, EPGEntity epg, int i) {
        this.action = i;
        this.handler = handler;
        this.epg = epg;
    }

    @Override
    public final Object call() {
        // Both action values run the same findByTvgId query, so the action code does not change
        // the result.
        switch (this.action) {
            case 0:
                return this.handler.database.channelDao().findByTvgId(this.epg.channelKey);
            default:
                return this.handler.database.channelDao().findByTvgId(this.epg.channelKey);
        }
    }
}
