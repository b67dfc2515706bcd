/*
 * Runs one of four timed jobs for the EPG fragment, chosen by taskId: focusing the current group
 * once the fragment is attached, a 10-second auto-refresh tick for the grid view, a 300 ms poll
 * that collapses the side menu once it is idle, and a once-a-minute refresh of the selected
 * program's progress views. Every job except the focus job posts this same instance again on a
 * fragment handler (backgroundHandler, focusHandler2 or uiHandler). That job keeps repeating until
 * its own guard stops it. The menu poll clears fragment.pendingRunnable when it stops.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.oscar.flix.R.id;
import com.albevo.wave_iptv.EpgFragment;

public final class EpgTask2 implements Runnable {
   public final EpgFragment fragment;
   public final int taskId;

   public EpgTask2(int taskId, EpgFragment fragment) {
      this.taskId = taskId;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      EpgFragment fragment = this.fragment;
      long now;
      switch(this.taskId) {
      case 0:
         if(fragment.isAdded() && !fragment.isDetached()) {
            fragment.focusCurrentGroup();
         }
         return;
      case 1:
         // Returning here without posting again is what ends the refresh loop once auto refresh is
         // turned off.
         if(!fragment.autoRefreshEnabled) {
            return;
         }

         if(fragment.viewMode == EpgAdapter2.GRID) {
            fragment.updateProgressBars();
         }

         if(fragment.viewMode == EpgAdapter2.GRID && fragment.isAdded()) {
            // The value is the time elapsed since the last playback, not a clock reading. For
            // example, with cacheExpiryMillis at 300000, a playback 400000 ms ago triggers a grid
            // refresh unless focusOrderSet is true.
            now = System.currentTimeMillis() - fragment.lastPlaybackTime;
            if(!fragment.focusOrderSet && now > fragment.cacheExpiryMillis) {
               fragment.refreshGridPrograms();
            } else {
               fragment.isPaused = true;
            }
         }

         if(fragment.autoRefreshEnabled) {
            now = fragment.lastRefreshMillis;
            Handler handler = fragment.backgroundHandler;
            // Both branches post again after 10 s. The timestamp is only reset when it was never
            // set (0) or is at least 60 s old. For example, a stamp 30 s old is kept and a stamp
            // 70 s old is replaced.
            if(now != 0L && System.currentTimeMillis() - fragment.lastRefreshMillis < 60000L) {
               handler.postDelayed(this, 10000L);
            } else {
               fragment.lastRefreshMillis = System.currentTimeMillis();
               handler.postDelayed(this, 10000L);
            }
         }
         return;
      case 2:
         // Collapses the menu once it has been idle and unfocused long enough
         if(fragment.drawerSyncPending && fragment.isAdded() && !fragment.isDetached()) {
            boolean menuFocused = EpgFragment.hasFocusInside(fragment.integratedMenuContainer);
            now = SystemClock.uptimeMillis();
            RecyclerView categoryList = fragment.categoryRecyclerView;
            // While the fragment itself holds focus, the idle clock restarts and the menu is never
            // collapsed on this pass.
            if(fragment.hasFocus) {
               fragment.lastLoadTime = now;
               if(fragment.drawerSyncPending) {
                  fragment.focusHandler2.postDelayed(this, 300L);
               }
               return;
            }

            if(menuFocused) {
               // Seeing focus inside the menu arms catchupResolved. The collapse below requires
               // this flag, so a menu that never held focus is not collapsed here.
               fragment.catchupResolved = true;
               fragment.lastLoadTime = now;
            } else {
               boolean recentActivity;
               // Idle time is measured from lastLoadTime against cacheTtlMillis. For example, with
               // a TTL of 5000 ms, a last activity 4000 ms ago counts as recent and the menu stays
               // open.
               if(now - fragment.lastLoadTime <= fragment.cacheTtlMillis) {
                  recentActivity = true;
               } else {
                  recentActivity = false;
               }

               int scrolling;
               if(categoryList != null && categoryList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                  scrolling = 1;
               } else {
                  scrolling = 0;
               }

               // A collapse needs three conditions at once: the flag was armed, the idle time
               // exceeds the TTL, and the category list is not scrolling. After collapsing, the
               // poll ends without posting again.
               if(fragment.catchupResolved && !recentActivity && scrolling == 0) {
                  fragment.collapseStaticMenu(true);
                  fragment.pendingRunnable = null;
                  return;
               }
            }

            if(fragment.drawerSyncPending) {
               fragment.focusHandler2.postDelayed(this, 300L);
            }
         } else {
            fragment.pendingRunnable = null;
         }
         return;
      default:
         // Each view is looked up on its own and becomes null when the fragment has no root view.
         // updateProgramProgress therefore receives views that may be null.
         ProgramEntry program = fragment.currentChannel;
         if(program != null) {
            View rootView = fragment.getView();
            ProgressBar progressBar;
            if(rootView != null) {
               progressBar = (ProgressBar)rootView.findViewById(R.id.programguide_detail_progress);
            } else {
               progressBar = null;
            }

            View containerRoot = fragment.getView();
            View progressContainer;
            if(containerRoot != null) {
               progressContainer = containerRoot.findViewById(R.id.programguide_detail_progress_container);
            } else {
               progressContainer = null;
            }

            View textRoot = fragment.getView();
            TextView progressText;
            if(textRoot != null) {
               progressText = (TextView)textRoot.findViewById(R.id.programguide_detail_progress_text);
            } else {
               progressText = null;
            }

            fragment.updateProgramProgress(program, progressBar, progressContainer, progressText);
         }

         // This post happens even when no channel is selected, so the minute tick keeps running
         // while currentChannel is null.
         fragment.uiHandler.postDelayed(this, 60000L);
      }
   }
}
