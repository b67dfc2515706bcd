package app.avatar;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.util.List;

import app.ui.SelectableAdapter;

/**
 * An avatar of SelectableAdapter (layout item_avatar): the image and its selection frame. A click
 * tells the adapter's AvatarSelectionListener the avatar's resource id; the listener's screen then
 * marks it selected.
 */
public final class TagHolder extends RecyclerView.ViewHolder {
    public final SelectableAdapter adapter;
    public final ImageView image;
    public final View selectionIndicator;

    public TagHolder(SelectableAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.image = itemView.findViewById(R.id.ivAvatar);
        this.selectionIndicator = itemView.findViewById(R.id.avatarSelectionIndicator);
        itemView.setOnClickListener(v -> {
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ((AvatarSelectionListener) adapter.callback).onItemSelected((Integer) ((List) adapter.items).get(position));
        });
    }
}
