package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Episode row holder. The constructor leaves posterView, progressBar and titleView null. They stay null until assigned from
 * outside.
 */
public final class ChannelViewHolder3 extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public ImageView posterView;
    public ProgressBar progressBar;
    public TextView titleView;

    public ChannelViewHolder3(View view) {
        super(view);
    }
}
