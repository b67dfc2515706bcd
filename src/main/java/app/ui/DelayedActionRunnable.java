/*
 * A Runnable that carries out one deferred focus, scroll or details action on a FilmsActivity,
 * chosen by the kind given at construction. Instances are posted with a delay so they act after
 * the RecyclerView has laid out. Several kinds scroll first and then post a second instance that
 * focuses the item once it is on screen: 5 then 7, 8 then 12, 10 then 2, and 11 then 4. Kind 0
 * applies item details only if the focused view, the adapter bounds and the active group key all
 * still match. Instances share state only through the activity's fields.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import java.lang.ref.Reference;
import java.util.Objects;

/**
 * All three fields are final, so one instance always repeats the same action; a follow-up step is
 * a new instance with another kind.
 */
public final class DelayedActionRunnable implements Runnable {

    // Selects which deferred focus, scroll or details action runs.
    public final int kind;

    public final FilmsActivity activity;

    /**
     * Adapter position the action targets. Only kind 0 checks it against the adapter's bounds; the
     * other kinds pass it straight to the list or layout manager.
     */
    public final int position;

    /**
     * The argument order is activity, position, kind, which differs from the order in which the
     * fields are assigned.
     */
    public DelayedActionRunnable(FilmsActivity filmsActivity, int position, int kind) {
        this.kind = kind;
        this.activity = filmsActivity;
        this.position = position;
    }

    @Override
    public final void run() {
        int position = this.position;
        FilmsActivity filmsActivity = this.activity;
        switch (this.kind) {
            case 0: {
                // Kind 0: the details update is dropped if the view that asked for it no longer
                // exists or has lost focus, meaning focus moved on before the delay ran out.
                Reference focusedViewRef = filmsActivity.focusedViewRef;
                View view = focusedViewRef != null ? (View) focusedViewRef.get() : null;
                if (view == null || !view.hasFocus()) {
                    Log.d("FadeMove", "Annulation mise à jour détails: vue plus focus");
                } else if (filmsActivity.adapter == null || position < 0 || position >= filmsActivity.adapter.items.size()) {
                    Log.d("FadeMove", "Annulation mise à jour détails: position hors bornes");
                } else {
                    Object item = filmsActivity.adapter.getItem(position);
                    String key = FilmsActivity.buildCacheKey(item);
                    // Objects.equals also treats two null keys as equal, so an item whose key is
                    // null still applies when activeGroup is null.
                    if (!Objects.equals(key, filmsActivity.activeGroup)) {
                        Log.d("FadeMove", "Annulation mise à jour détails: clé différente (" + filmsActivity.activeGroup + " vs " + key + ")");
                    } else {
                        filmsActivity.currentTitle = key;
                        Log.d("FadeMove", "Application détails pour " + key);
                        filmsActivity.loadItemDetails(position, item);
                        filmsActivity.updatePositionText(position);
                        // Once these two fields are null, a later kind-0 run on the same activity
                        // stops at the first check, because focusedViewRef is null.
                        filmsActivity.dataLoader = null;
                        filmsActivity.focusedViewRef = null;
                    }
                }
                break;
            }
            // Kinds 1 and 9 do the same thing: they hand the position to the activity's
            // focusItemAt with 0 as the second argument.
            case 1: {
                DecelerateInterpolator decelerateInterpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.focusItemAt(position, 0);
                break;
            }
            // Kind 2 focuses the row in recyclerView2 if its holder is currently laid out.
            // Otherwise it focuses the list itself, so focus stays in that list.
            case 2: {
                RecyclerView.ViewHolder holder = filmsActivity.recyclerView2.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                        break;
                    }
                }
                filmsActivity.recyclerView2.requestFocus();
                break;
            }
            case 3: {
                // Kind 3 does nothing when the row is off screen, because findViewByPosition then
                // returns null. Unlike kind 4, it does not check for a null layout manager.
                View view = filmsActivity.recyclerView.getLayoutManager().findViewByPosition(position);
                if (view != null) {
                    view.requestFocus();
                }
                break;
            }
            case 4: {
                // Kind 4 behaves like kind 2 on recyclerView, but only when a layout manager is
                // attached.
                if (filmsActivity.recyclerView.getLayoutManager() != null) {
                    RecyclerView.ViewHolder holder = filmsActivity.recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        View itemView = holder.itemView;
                        if (itemView != null) {
                            itemView.requestFocus();
                            break;
                        }
                    }
                    filmsActivity.recyclerView.requestFocus();
                }
                break;
            }
            case 5: {
                RecyclerView.LayoutManager layoutManager = filmsActivity.recyclerView.getLayoutManager();
                // The sticky manager is tested before LinearLayoutManager, so a manager that is
                // both takes the sticky path. An offset of 0 puts the row at the start of the
                // list.
                if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                    ((StickyFocusLinearLayoutManager) layoutManager).scrollToPositionWithFocus(filmsActivity.recyclerView, position);
                } else if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                } else {
                    filmsActivity.recyclerView.scrollToPosition(position);
                }
                // Scrolling only schedules layout, so the focus step, kind 7, is posted 150 ms
                // later, when the row has a bound view.
                filmsActivity.recyclerView.postDelayed(new DelayedActionRunnable(filmsActivity, position, 7), 150L);
                break;
            }
            case 6: {
                View view = filmsActivity.recyclerView2.getLayoutManager().findViewByPosition(position);
                if (view != null) {
                    view.requestFocus();
                }
                break;
            }
            case 7: {
                if (filmsActivity.recyclerView.getLayoutManager() != null) {
                    RecyclerView.ViewHolder holder = filmsActivity.recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        View itemView = holder.itemView;
                        if (itemView != null) {
                            itemView.requestFocus();
                            break;
                        }
                    }
                    filmsActivity.recyclerView.requestFocus();
                }
                break;
            }
            case 8: {
                // Kind 12 has no case of its own and falls to the default branch, which focuses
                // the row in recyclerView2.
                filmsActivity.recyclerView2.scrollToPosition(position);
                filmsActivity.recyclerView2.postDelayed(new DelayedActionRunnable(filmsActivity, position, 12), 120L);
                break;
            }
            case 9: {
                DecelerateInterpolator decelerateInterpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.focusItemAt(position, 0);
                break;
            }
            case 10: {
                RecyclerView.LayoutManager layoutManager = filmsActivity.recyclerView2.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
                filmsActivity.recyclerView2.postDelayed(new DelayedActionRunnable(filmsActivity, position, 2), 120L);
                break;
            }
            case 11: {
                RecyclerView.LayoutManager layoutManager = filmsActivity.recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    if (layoutManager instanceof LinearLayoutManager) {
                        // Linear managers get an animated scroll and other managers an instant
                        // jump. Either way, kind 4 is posted 100 ms later to focus the row.
                        // Nothing is posted when there is no layout manager.
                        layoutManager.smoothScrollToPosition(filmsActivity.recyclerView, null, position);
                    } else {
                        layoutManager.scrollToPosition(position);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedActionRunnable(filmsActivity, position, 4), 100L);
                }
                break;
            }
            // Covers kind 12, posted by kind 8, and any kind not listed above, with the same steps
            // as kind 2.
            default: {
                RecyclerView.ViewHolder holder = filmsActivity.recyclerView2.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                        break;
                    }
                }
                filmsActivity.recyclerView2.requestFocus();
                break;
            }
        }
    }
}
