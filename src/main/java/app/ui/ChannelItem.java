package app.ui;

import com.albevo.wave_iptv.ChaineTVEntity;

/** A favourite channel row of the favourites panel (view type 1), after the clear-all row. */
public final class ChannelItem extends CountProvider {
    public final ChannelEntry2 entry;

    public ChannelItem(ChannelEntry2 entry) {
        this.entry = entry;
    }

    public ChaineTVEntity getChannel() {
        return entry.channel;
    }

    @Override
    public final int count() {
        return 1;
    }
}
