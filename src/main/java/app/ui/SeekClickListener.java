/*
 * Click handler for the TV player's seek offset controls, keeping the current offset in a
 * one-element long array used as a mutable cell. Mode 0 steps back by 50, mode 1 steps forward by
 * 50, and any other mode resets to 0. Every path stores the new value, shows it in the label and
 * applies it through the activity.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class SeekClickListener implements View.OnClickListener {

    public final int mode;

    public final VideoPlayerActivity_TV tvActivity;
    /**
     * Only index 0 is read or written; handing the same array to several listeners lets them share
     * one offset.
     */
    public final long[] positions;
    public final TextView timeLabel;

    public SeekClickListener(VideoPlayerActivity_TV tvActivity, long[] positions, TextView timeLabel, int mode) {
        this.mode = mode;
        this.tvActivity = tvActivity;
        this.positions = positions;
        this.timeLabel = timeLabel;
    }

    @Override
    public final void onClick(View v) {
        TextView timeLabel = this.timeLabel;
        long[] positions = this.positions;
        VideoPlayerActivity_TV tvActivity = this.tvActivity;

        switch (this.mode) {
            case 0:
                // The raw step is passed to clampSeekPosition before storing. Example: from 120
                // the candidate 70 goes to the clamp, and whatever it returns is stored, shown and
                // applied.
                long newPosBack = VideoPlayerActivity_TV.clampSeekPosition(positions[0] - 50L);
                positions[0] = newPosBack;

                tvActivity.showOffsetText(timeLabel, newPosBack);
                tvActivity.applySeekPosition(positions[0]);
                break;

            case 1:
                long newPosFwd = VideoPlayerActivity_TV.clampSeekPosition(positions[0] + 50L);
                positions[0] = newPosFwd;

                tvActivity.showOffsetText(timeLabel, newPosFwd);
                tvActivity.applySeekPosition(positions[0]);
                break;

            default:
                // Reset bypasses the clamp and writes 0 directly.
                positions[0] = 0L;

                tvActivity.showOffsetText(timeLabel, 0L);
                tvActivity.applySeekPosition(positions[0]);
                break;
        }
    }
}
