/*
 * Adapter with two modes fixed by the constructor: mode 0 lists tab labels with the first one
 * selected, and mode 1 lists avatar drawable resource ids with none selected (-1). The host field
 * is shared but holds different things in each mode. In tab mode it is the attached RecyclerView,
 * used to scroll to a selection; in avatar mode it is the parent Context, used by Glide when
 * binding. Selected rows get an accent indicator in tab mode and an activated indicator in avatar
 * mode.
 */
package app.ui;

import app.text.LogMessageBuilder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.avatar.AvatarSelectionListener;
import app.avatar.TagHolder;
import app.customgroups.MultiClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

public final class SelectableAdapter extends RecyclerView.Adapter {
    public final int viewType;
    public final List items;
    public int selected;
    /**
     * In tab mode it holds the fragment, so the TabClickListener passed in must also be a Fragment
     * or the cast throws.
     */
    public final Object callback;
    public Object host;

    public SelectableAdapter(List tabs, TabClickListener fragment) {
        this.viewType = 0;
        this.selected = 0;
        this.items = tabs;
        this.callback = (Fragment) fragment;
    }

    public SelectableAdapter(ArrayList avatars, AvatarSelectionListener onAvatarSelectedListener) {
        this.viewType = 1;
        this.selected = -1;
        // The avatar list is copied, so later changes to the caller's list do not alter this
        // adapter.
        this.items = new ArrayList(avatars);
        this.callback = onAvatarSelectedListener;
    }

    /**
     * Out-of-range positions are ignored. Both the old and the new row are rebound so the
     * highlight moves: with selected 2 and eight items, selectItem(5) rebinds rows 2 and 5 and
     * scrolls to 5, while selectItem(8) does nothing.
     */
    public void selectItem(int position) {
        if (position >= 0 && position < ((List) this.items).size()) {
            int previousSelected = selected;
            selected = position;

            // Notifier que l'ancienne sélection a changé visuellement
            notifyItemChanged(previousSelected);

            // Notifier que la nouvelle sélection a changé visuellement
            notifyItemChanged(selected);
            // The cast expects the RecyclerView stored by onAttachedToRecyclerView in tab mode;
            // before attachment host is null and the scroll is skipped.
            RecyclerView recyclerView = (RecyclerView) host;
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(selected);
            }
        }
    }

    @Override
    public final int getItemCount() {
        switch (this.viewType) {
            case 0:
                return ((List) this.items).size();
            default:
                return ((ArrayList) this.items).size();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        switch (this.viewType) {
            case 0:
                super.onAttachedToRecyclerView(recyclerView);
                // Only tab mode keeps the list, since avatar mode uses host for a Context instead.
                this.host = recyclerView;
                break;
            default:
                super.onAttachedToRecyclerView(recyclerView);
                break;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        switch (this.viewType) {
            case 0:
                LabelViewHolder holder = (LabelViewHolder) viewHolder;
                holder.label.setText((CharSequence) ((List) this.items).get(i));

                // Vérifiez si l'onglet est sélectionné
                final boolean isSelected = (this.selected == i);
                Context context = holder.itemView.getContext();
                TextView tabTextView = holder.label;
                if (isSelected) {
                    // Appliquer un drawable spécifique au TextView pour les éléments sélectionnés.
                    tabTextView.setForeground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.selected_indicator));
                    tabTextView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.Settings_accent_color)); // Exemple: texte en couleur accentuée
                } else {
                    // Réinitialiser la décoration et la couleur pour les éléments non sélectionnés.
                    tabTextView.setForeground(null);
                    tabTextView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.Settings_text_secondary)); // Exemple: texte en couleur secondaire
                }

                // Définir l'écouteur de clic pour la vue de l'élément.
                holder.itemView.setOnClickListener(new MultiClickListener(this, holder, 23));

                // Définir un écouteur de changement de focus pour le style visuel lors de la navigation TV.
                holder.itemView.setOnFocusChangeListener(new FocusStyler(7));
                break;
            default:
                TagHolder holder3 = (TagHolder) viewHolder;
                // Avatar items are drawable resource ids, loaded through Glide by id.
                int avatarResId = ((Integer) ((ArrayList) this.items).get(i)).intValue();
                final boolean isSelected3 = (i == this.selected);
                // host was set to the parent Context in onCreateViewHolder, which runs before a
                // holder is bound.
                RequestBuilder glideRequest =
                        Glide.with((Context) holder3.adapter.host)
                                .load(Integer.valueOf(avatarResId));
                // Glide's shared circle-crop options, built once and locked.
                ((RequestBuilder) glideRequest.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_profile_placeholder))
                        .into(holder3.image);
                // The activated state is set or cleared on each bind, so recycled rows do not keep
                // an old selection.
                holder3.selectionIndicator.setActivated(isSelected3);
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch (this.viewType) {
            case 0:
                itemView = LogMessageBuilder.inflate(parent, R.layout.item_tab_group_management, parent, false);
                LabelViewHolder holder = new LabelViewHolder(itemView);
                holder.label = (TextView) itemView.findViewById(R.id.tabTextView);
                return holder;
            default:
                Context context = parent.getContext();
                // Stored before the holder is created so that the Glide call in onBindViewHolder
                // has a Context.
                host = context;
                View view = LayoutInflater.from(context).inflate(R.layout.item_avatar, parent, false);
                return new TagHolder(this, view);
        }
    }
}
