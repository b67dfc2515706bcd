package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/** The live player a programme or a history channel chosen in its lists is played on. */
public final class ChannelSelectionListener {
    public final VideoPlayerActivity_TV activity;

    public ChannelSelectionListener(VideoPlayerActivity_TV activity) {
        this.activity = activity;
    }
}
