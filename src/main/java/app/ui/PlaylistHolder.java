package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One playlist row of the multiple playlist selection (MixedItemAdapter, playlist selection):
 * name, type line, added date and the clickable container. The adapter sets the views after inflating.
 */
public final class PlaylistHolder extends RecyclerView.ViewHolder {
    public TextView playlistNameTv;
    public TextView playlistInfoTv;
    public TextView expirationDateTV;
    public View playlistTouchFeedbackView;

    public PlaylistHolder(View itemView) {
        super(itemView);
    }
}
