package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

import app.avatar.AvatarSelectionListener;

/**
 * A row of choices. Avatar mode: drawable resource ids shown as images (layout item_avatar); a
 * click tells the listener the avatar's id, and the selected one is marked.
 */
public final class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List items;
    public final AvatarSelectionListener listener;
    public int selected;

    public ChoiceAdapter(ArrayList avatars, AvatarSelectionListener listener) {
        this.items = avatars;
        this.listener = listener;
    }

    public void setSelected(int position) {
        int old = selected;
        selected = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avatar, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int avatarResId = (Integer) items.get(position);
        ((ImageView) holder.itemView.findViewById(R.id.ivAvatar)).setImageResource(avatarResId);
        holder.itemView.findViewById(R.id.avatarSelectionIndicator).setActivated(position == selected);
        holder.itemView.setOnClickListener(v -> listener.onItemSelected(avatarResId));
    }
}
