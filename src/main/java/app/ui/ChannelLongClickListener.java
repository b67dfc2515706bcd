package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.oscar.flix.R;

/**
 * Long click on a row of the favourites panel (kind 0): a small popup under the row offers to
 * remove the channel from the favourites; the removal runs on the panel's executor.
 */
public final class ChannelLongClickListener implements View.OnLongClickListener {
    public final FavoriteChannelViewHolder holder;
    public final FavoritesPanelManager manager;
    public final ChaineTVEntity channel;
    public final int kind;

    public ChannelLongClickListener(FavoriteChannelViewHolder holder, FavoritesPanelManager manager, ChaineTVEntity channel, int kind) {
        this.holder = holder;
        this.manager = manager;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        int position = holder.getBindingAdapterPosition();
        if (position < 0) return false;
        manager.dismissPopup();
        Button remove = new Button(view.getContext());
        remove.setText(R.string.btn_retirer_des_favoris);
        PopupWindow popup = new PopupWindow(remove, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        remove.setOnClickListener(v -> {
            manager.dismissPopup();
            manager.executor.execute(new FavoriteRemoveTask(manager, channel, position, 1));
        });
        manager.setPopup(popup);
        popup.showAsDropDown(view);
        remove.requestFocus();
        return true;
    }
}
