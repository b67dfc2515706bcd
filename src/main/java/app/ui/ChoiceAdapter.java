package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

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

    /**
     * Text mode (kind 0 and up): the live player's single-choice dialogs, one checked row per
     * text, in [list]. Kind 0 is the aspect ratio: it starts on the ratio shown, and a choice is
     * kept on the player until the dialog's OK applies it.
     */
    public int kind = -1;
    public Context context;

    public ChoiceAdapter(Context context, ArrayList choices, RecyclerView list, int kind) {
        this.items = choices;
        this.listener = null;
        this.context = context;
        this.kind = kind;
        if (kind == 0 && context instanceof VideoPlayerActivity_TV) {
            selected = ((VideoPlayerActivity_TV) context).aspectRatioIndex();
            ((VideoPlayerActivity_TV) context).aspectRatioChoice = selected;
        }
    }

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
        if (kind >= 0) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            row.setFocusable(true);
            return new RecyclerView.ViewHolder(row) {
            };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avatar, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (kind >= 0) {
            CheckedTextView row = (CheckedTextView) holder.itemView;
            row.setText(String.valueOf(items.get(position)));
            row.setChecked(position == selected);
            row.setOnClickListener(v -> {
                setSelected(holder.getBindingAdapterPosition());
                if (kind == 0 && context instanceof VideoPlayerActivity_TV) {
                    ((VideoPlayerActivity_TV) context).aspectRatioChoice = selected;
                }
            });
            return;
        }
        int avatarResId = (Integer) items.get(position);
        ((ImageView) holder.itemView.findViewById(R.id.ivAvatar)).setImageResource(avatarResId);
        holder.itemView.findViewById(R.id.avatarSelectionIndicator).setActivated(position == selected);
        holder.itemView.setOnClickListener(v -> listener.onItemSelected(avatarResId));
    }
}
