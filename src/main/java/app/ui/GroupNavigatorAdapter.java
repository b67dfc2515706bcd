package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import java.util.List;

import app.customgroups.FocusChangeListener;
import app.customgroups.MultiClickListener;

/**
 * Adaptateur pour le sélecteur de groupes de VideoPlayerActivity_TV.
 * Gère l'affichage, la sélection et le recentrage (centerHolder) des groupes.
 */
public final class GroupNavigatorAdapter extends androidx.recyclerview.widget.ListAdapter<GroupEntity, GroupViewHolder2> {

    /**
     * NO_POSITION (-1) means nothing is selected. Other values index the adapter's current list.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    public RecyclerView recyclerView; // Utilisé pour retrouver et recentrer les holders lors de la sélection

    public final VideoPlayerActivity_TV playerActivity;
    public final VideoPlayerActivity_TV tvPlayerActivity;

    public GroupNavigatorAdapter(VideoPlayerActivity_TV playerActivity, ItemDiffCallback diffCallback, VideoPlayerActivity_TV tvPlayerActivity) {
        super((androidx.recyclerview.widget.DiffUtil.ItemCallback) diffCallback);

        this.playerActivity = playerActivity;
        this.tvPlayerActivity = tvPlayerActivity;
    }

    @NonNull
    @Override
    public GroupViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflater la vue de l'item et créer le holder personnalisé
        View view = LayoutInflater.from(playerActivity).inflate(R.layout.item_channel_group_navigator, parent, false);
        var holder = new GroupViewHolder2(view);

        // Configurer le texte pour le défilement
        TextView tv = view.findViewById(R.id.group_name);
        // On sauvegarde la référence dans le holder pour y accéder plus facilement si besoin
        holder.labelText = tv;

        // A marquee scrolls only on a single line while the view is selected or focused.
        // Horizontal scrolling keeps long names from wrapping.
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setHorizontallyScrolling(true);
        tv.setSingleLine(true);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder2 holder, int position) {
        // Liaison complète des données pour un élément
        bindGroup(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder2 holder, int position, @NonNull List<Object> payloads) {
        // When only the selection moved, only that state is refreshed, so the text and listeners
        // bound earlier are kept.
        if (payloads.isEmpty()) {
            // Rebind complet si aucun payload
            bindGroup(holder, position);
        } else if (payloads.contains("SELECTION_CHANGED")) {
            // Mise à jour ciblée de l'état de sélection visuel
            holder.updateSelectionState(position == selectedPosition);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Centre la vue de la position actuellement sélectionnée dans l'écran visible via le layout manager.
     */
    public void d() {
        // Centering needs both a selection and an attached RecyclerView.
        if (selectedPosition == RecyclerView.NO_POSITION || recyclerView == null) return;

        // Si le holder n'est pas encore disponible, on réessaie après le layout
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
        if (holder instanceof GroupViewHolder2) {
            centerHolder((GroupViewHolder2) holder);
        } else {
            // The holder is not laid out yet, so centering is retried after posting to the view.
            recyclerView.post(new GroupNavigatorTask(this, selectedPosition, 4));
        }
    }

    /**
     * Centrage de la vue du holder spécifié au centre de l'écran visible.
     */
    public void centerHolder(GroupViewHolder2 holder) {
        if (recyclerView == null) return;
        
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof StickyFocusLinearLayoutManager)) return;
        
        // The holder's bound position is used, so a holder that is being rebound or removed is
        // skipped.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        
        ((StickyFocusLinearLayoutManager) layoutManager).centerOnPosition(recyclerView, position);
    }

    /**
     * Retrouve l'entité d'un groupe par son ID dans la liste actuellement chargée en mémoire.
     * 
     * @return L'objet GroupEntity correspondant ou null
     */
    @androidx.annotation.Nullable
    public GroupEntity findGroupById(long groupId) {
        // Linear scan in which the first match wins. Callers must handle null when the ID is
        // absent.
        List<GroupEntity> currentList = getCurrentList();
        for (GroupEntity group : currentList) {
            if (group.getId() == groupId) {
                return group;
            }
        }
        return null; // Non trouvé
    }

    private void bindGroup(GroupViewHolder2 holder, int position) {
        GroupEntity group = getItem(position);
        // A custom name wins whenever it is non-null, even if it is empty.
        String name = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();

        Log.d("GroupNavigatorAdapter", "Full Bind: position=" + position + ", group=" + name + ", ID=" + group.getId());

        holder.labelText.setText(name);

        // Appliquer l'état de sélection initial
        holder.updateSelectionState(position == selectedPosition);

        // Listeners are set again on each full bind so they refer to this holder.
        holder.itemView.setOnClickListener(new MultiClickListener(this, holder, 24));

        holder.itemView.setOnFocusChangeListener(new FocusChangeListener(this, holder, 5));

        holder.itemView.setOnKeyListener(new KeyListener(this, holder, 7));
    }

    /**
     * Définit la position de l'élément sélectionné, notifie que l'affichage doit être mis à jour
     * et recentre la vue via centerHolder().
     */
    public void setSelectedPosition(int position) {
        int oldSelectedPosition = this.selectedPosition;
        // Re-selecting the current position does nothing. Values below -1 fall through to the
        // clearing branch at the end.
        if (position != oldSelectedPosition && position >= RecyclerView.NO_POSITION) {
            // A position past the end of the list clears the selection rather than storing an
            // out-of-range index.
            if (position >= getCurrentList().size()) {
                if (oldSelectedPosition != RecyclerView.NO_POSITION) {
                    selectedPosition = RecyclerView.NO_POSITION;
                    // Refreshes are posted to the main looper, so they run after this call
                    // returns, not inside it.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new GroupNavigatorTask(this, oldSelectedPosition, 1));
                }
                return;
            }

            this.selectedPosition = position;

            if (oldSelectedPosition != RecyclerView.NO_POSITION) {
                // The old row's refresh is queued before the new row's, so they run in that order.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new GroupNavigatorTask(this, oldSelectedPosition, 2));
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new GroupNavigatorTask(this, this.selectedPosition, 3));

            Log.d("GroupNavigatorAdapter", "setSelectedPosition: Nouvelle position = " + position);

            // Recentrer la vue après mise à jour UI
            int currentPosition = this.selectedPosition;
            // Centering follows the same rule as d(): center now if the holder exists, otherwise
            // retry after a post.
            if (currentPosition != RecyclerView.NO_POSITION && this.recyclerView != null) {
                RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(currentPosition);
                if (holder instanceof GroupViewHolder2) {
                    centerHolder((GroupViewHolder2) holder);
                } else {
                    this.recyclerView.post(new GroupNavigatorTask(this, currentPosition, 4));
                }
            }
            return;
        }

        // Positions below -1 clear any current selection.
        if (position < RecyclerView.NO_POSITION) {
            if (oldSelectedPosition != RecyclerView.NO_POSITION) {
                this.selectedPosition = RecyclerView.NO_POSITION;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new GroupNavigatorTask(this, oldSelectedPosition, 0));
            }
        }
    }

    /**
     * Sélectionne le groupe correspondant à l'ID spécifié.
     */
    /** The player's name for {@link #setSelectedPositionByGroupId(long)}. */
    public void selectById(long groupId) {
        setSelectedPositionByGroupId(groupId);
    }

    /** The player's name for {@link #setSelectedPosition(int)}. */
    public void selectPosition(int position) {
        setSelectedPosition(position);
    }

    public void setSelectedPositionByGroupId(long groupId) {
        // The first matching ID is selected. An unknown ID keeps the current selection and only
        // logs.
        List<GroupEntity> currentList = getCurrentList();
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId() == groupId) {
                setSelectedPosition(i);
                return;
            }
        }
        Log.w("GroupNavigatorAdapter", "setSelectedPositionByGroupId: Groupe ID " + groupId + " non trouvé dans la liste");
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The field is cleared only if it still points to the RecyclerView being detached.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
        if (this.pendingRunnable != null) {
            this.handler.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
        }
        // This drops all pending messages on this handler only. Tasks posted through new Handlers
        // or recyclerView.post are not removed.
        this.handler.removeCallbacksAndMessages(null);
    }

    public Runnable pendingRunnable = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
}
