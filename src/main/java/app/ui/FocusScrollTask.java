/*
 * Performs one deferred scroll or focus step on the player's date selector, category list, channel
 * lists or EPG list, chosen by action. Several actions chain: a scroll action posts a later focus
 * action with the same position, because a row's view holder exists only after the list has laid
 * it out. Actions 2 and 5 fall back to focusing the whole list when the row is not available.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

// Tâches différées de défilement et de focus des listes de VideoPlayerActivity_TV
public final class FocusScrollTask implements Runnable {
    /**
     * Selects the step; values 0 to 7 have their own branch and any other value scrolls
     * channelListView.
     */
    public final int action;
    public final VideoPlayerActivity_TV activity;
    public final int position;

    public FocusScrollTask(VideoPlayerActivity_TV videoPlayerActivity_TV, int position, int action) {
        this.action = action;
        this.activity = videoPlayerActivity_TV;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.position;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        switch (action) {
            case 0:
                if (videoPlayerActivity_TV.dateScrollView != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) videoPlayerActivity_TV.dateScrollView.getLayoutManager();
                    if (linearLayoutManager != null) {
                        linearLayoutManager.scrollToPosition(i);
                    }
                    // Today's date row is focused 25 ms after the scroll, through action 5, giving
                    // the list time to bind it.
                    new Handler(Looper.getMainLooper()).postDelayed(new FocusScrollTask(videoPlayerActivity_TV, i, 5), 25L);
                    return;
                }
                return;
            case 1:
                // Offset 0 aligns the row with the top edge of the list before action 3 focuses it
                // 100 ms later.
                LinearLayoutManager linearLayoutManager2 = (LinearLayoutManager) videoPlayerActivity_TV.dateScrollView.getLayoutManager();
                if (linearLayoutManager2 != null) {
                    linearLayoutManager2.scrollToPositionWithOffset(i, 0);
                }
                videoPlayerActivity_TV.dateScrollView.postDelayed(new FocusScrollTask(videoPlayerActivity_TV, i, 3), 100L);
                return;
            case 2:
                int sentinel = VideoPlayerActivity_TV.sentinelValue;
                // Nothing is focused once the activity is finishing or destroyed.
                if (!videoPlayerActivity_TV.isFinishing() && !videoPlayerActivity_TV.isDestroyed()) {
                    RecyclerView recyclerView = videoPlayerActivity_TV.categoryRecyclerView;
                    if (recyclerView != null) {
                        LinearLayoutManager linearLayoutManager3 = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (linearLayoutManager3 != null) {
                            // findViewByPosition returns null for rows that are not laid out;
                            // focus then goes to the list itself.
                            View view = linearLayoutManager3.findViewByPosition(i);
                            if (view != null) {
                                view.requestFocus();
                                return;
                            } else {
                                videoPlayerActivity_TV.categoryRecyclerView.requestFocus();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                RecyclerView.ViewHolder viewHolder = videoPlayerActivity_TV.dateScrollView.findViewHolderForAdapterPosition(i);
                // If the row is still not bound after the delay, focus is left unchanged.
                if (viewHolder != null && viewHolder.itemView != null) {
                    viewHolder.itemView.requestFocus();
                    return;
                }
                return;
            case 4:
                videoPlayerActivity_TV.channelList.scrollToPosition(i);
                return;
            case 5:
                if (videoPlayerActivity_TV.dateScrollView != null) {
                    // The date list is checked again here because this step runs after a delay.
                    RecyclerView.ViewHolder todayViewHolder = videoPlayerActivity_TV.dateScrollView.findViewHolderForAdapterPosition(i);
                    if (todayViewHolder != null && todayViewHolder.itemView != null) {
                        todayViewHolder.itemView.requestFocus();
                        return;
                    }
                    Log.w("VideoPlayerActivity_TV", "focusDaySelectorToday: ViewHolder non trouvé pour aujourd'hui, focus sur RecyclerView.");
                    videoPlayerActivity_TV.dateScrollView.requestFocus();
                    return;
                }
                return;
            case 6:
                RecyclerView.LayoutManager layoutManager = videoPlayerActivity_TV.channelListView.getLayoutManager();
                // Only a LinearLayoutManager offers scrolling with an offset; other managers get a
                // plain scroll that only brings the row into view.
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(i, 0);
                    return;
                } else {
                    videoPlayerActivity_TV.channelListView.scrollToPosition(i);
                    return;
                }
            case 7:
                LinearLayoutManager linearLayoutManager4 = (LinearLayoutManager) videoPlayerActivity_TV.epgRecyclerView.getLayoutManager();
                if (linearLayoutManager4 != null) {
                    // Hauteur par défaut de 60dp si la vue n'est pas encore disposée
                    int itemHeight = (int) (60.0f * videoPlayerActivity_TV.getResources().getDisplayMetrics().density);
                    View itemView = linearLayoutManager4.findViewByPosition(i);
                    if (itemView != null) {
                        itemHeight = itemView.getHeight();
                    }
                    // Half the list height minus half the row height centres the row: a 600 px
                    // list with a 120 px row scrolls the row's top to 240 px, leaving 240 px below
                    // it.
                    linearLayoutManager4.scrollToPositionWithOffset(i, (videoPlayerActivity_TV.epgRecyclerView.getHeight() / 2) - (itemHeight / 2));
                    return;
                }
                return;
            default:
                videoPlayerActivity_TV.channelListView.scrollToPosition(i);
                return;
        }
    }
}
