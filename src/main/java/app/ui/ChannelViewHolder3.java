package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The constructor leaves logo, progress and title null. They stay null until assigned from
 * outside.
 */
public final class ChannelViewHolder3 extends androidx.recyclerview.widget.y1_2 {
    public ImageView logo;
    public ProgressBar progress;
    public TextView title;

    public ChannelViewHolder3(View view) {
        super(view);
    }
}
