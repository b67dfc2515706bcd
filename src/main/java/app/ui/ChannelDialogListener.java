/*
 * Dialog button handler that starts playback of one channel through the search results adapter.
 * Every mode branch makes the same playChannel call with a null second argument, and the button
 * index passed to onClick is not read, so any button plays the channel stored at construction.
 */
package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.ChaineTVEntity;

public final class ChannelDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SearchResultsAdapter handler;
    public final ChaineTVEntity channel;

    public ChannelDialogListener(SearchResultsAdapter channelActionHandler, ChaineTVEntity chaineTVEntity, int mode) {
        this.mode = mode;
        this.handler = channelActionHandler;
        this.channel = chaineTVEntity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                handler.playChannel(channel, null);
                return;
            case 1:
                handler.playChannel(channel, null);
                return;
            case 2:
                handler.playChannel(channel, null);
                return;
            default:
                handler.playChannel(channel, null);
                return;
        }
    }
}
