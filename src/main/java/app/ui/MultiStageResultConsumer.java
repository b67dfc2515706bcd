/*
 * RxJava consumer whose type selects one of three callbacks. Types 0 and 1 take the success list
 * or the error of a FilmsActivity page request for one PagedListState. Both clear the state's
 * exhausted flag and ignore the outcome unless the activity still treats the (timestamp, key,
 * query) request as current. They then update the state's items and loading flag, and a success
 * also feeds the new items into the grouped category adapter. Type 2, built by the second
 * constructor, takes a channel's EPG program list, shows the program airing at the timestamp in
 * the search-result holder and hands its stop time to bindProgramStatus.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmsActivity;

import app.util.DateUtils;
import ui.GroupedAdapter;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MultiStageResultConsumer implements Consumer {
   public final int type;
   /**
    * FilmsActivity for types 0 and 1, SearchResultsAdapter for type 2. Target is the matching
    * PagedListState or ContentViewHolder, and extra is the query String or the ChaineTVEntity.
    */
   public final Object host;
   public final Object target;
   /**
    * Request time for types 0 and 1; for type 2, the moment against which the airing program is
    * chosen.
    */
   public final long timestamp;
   public final long key;
   public final Serializable extra;

   public MultiStageResultConsumer(FilmsActivity activity, PagedListState state, long timestamp, long key, String query, int type) {
      this.type = type;
      this.host = activity;
      this.target = state;
      this.timestamp = timestamp;
      this.key = key;
      this.extra = query;
   }

   public MultiStageResultConsumer(SearchResultsAdapter handler, long timestamp, ContentViewHolder holder, ChaineTVEntity channel, long key) {
      this.type = 2;
      this.host = handler;
      this.timestamp = timestamp;
      this.target = holder;
      this.extra = channel;
      this.key = key;
   }

   @Override
   public final void accept(Object result) {
      Serializable extra = this.extra;
      Object target = this.target;
      Object host = this.host;
      switch(this.type) {
      case 0: {
         List items = (List)result;
         FilmsActivity activity = (FilmsActivity)host;
         PagedListState state = (PagedListState)target;
         // Cleared before the currency check, so even a stale result resets it.
         state.exhausted = false;
         // Ignore results of a request that is no longer the current one
         if (!activity.isRequestCurrent(this.timestamp, this.key, (String)extra)) {
            return;
         }

         // An empty page ends loading for this state and leaves the adapter untouched.
         if (items.isEmpty()) {
            state.loading = false;
            return;
         }

         if (!items.isEmpty()) {
            ArrayList loaded = state.items;
            loaded.addAll(items);
            state.totalPages = loaded.size();
         }

         // totalPages now holds the count of all loaded items, and loading stays on while that
         // count is below currentPage. With currentPage 50, reaching 20 items keeps loading true,
         // while reaching 60 sets it false.
         state.loading = state.totalPages < state.currentPage;
         GroupedAdapter groupedAdapter = activity.categoryAdapter;
         if (groupedAdapter == null) {
            return;
         }

         long groupId = state.id;
         // When the group's row has a bound presenter with an adapter, the items are appended to
         // it in place and its count text is refreshed from the group's size and currentPage.
         // Otherwise the whole row is marked changed so it binds again with the new items.
         PagingPresenter presenter = (PagingPresenter)groupedAdapter.presenters.get(groupId);
         EntityList itemsAdapter;
         if (presenter != null && (itemsAdapter = presenter.adapter) != null) {
            itemsAdapter.addItems(items);
            PagedListState group = groupedAdapter.findGroup(groupId);
            if (group != null) {
               Object[] args = {group.items.size(), group.currentPage};
               String countText = groupedAdapter.context.getString(R.string.grouped_section_count, args);
               presenter.countText.setText(countText);
            }

            // Posted, so SelectionUpdateTask runs later from the items view's message queue rather
            // than inside this callback.
            presenter.itemsView.post(new SelectionUpdateTask(presenter, 0));
         } else {
            PagedListState group = groupedAdapter.findGroup(groupId);
            if (group != null) {
               int index = groupedAdapter.rows.indexOf(group);
               if (index >= 0) {
                  groupedAdapter.notifyItemChanged(index);
               }
            }
         }

         // The counter is refreshed only when this state is the group currently shown.
         if (state == activity.currentGroup) {
            activity.updateGroupCounter(state, activity.selectedIndex2);
         }
         break;
      }
      case 1: {
         Throwable error = (Throwable)result;
         FilmsActivity activity = (FilmsActivity)host;
         ((PagedListState)target).exhausted = false;
         // Loading is cleared and the error logged only for the current request; a stale failure
         // is dropped silently.
         if (activity.isRequestCurrent(this.timestamp, this.key, (String)extra)) {
            ((PagedListState)target).loading = false;
            Log.e("FilmsActivity", "Page load failed", error);
         }
         break;
      }
      default: {
         List programs = (List)result;
         SearchResultsAdapter handler = (SearchResultsAdapter)host;
         // Programs are tested in list order with their start and stop parsed, and the first one
         // with both times positive and start <= now < stop is kept; current is null when none
         // passes. With start 1000 and stop 2000, now 1500 matches but now 2000 does not, since
         // stop is exclusive.
         Iterator iterator = programs.iterator();
         long now;
         EPGEntity current;
         long start;
         long stop;

         // Find the first program that is airing at the given time
         do {
            boolean hasNext = iterator.hasNext();
            now = this.timestamp;
            if (!hasNext) {
               current = null;
               break;
            }

            current = (EPGEntity)iterator.next();
            start = DateUtils.parseMillis(current.startTime);
            stop = DateUtils.parseMillis(current.stopTime);
            StringBuilder builder = new StringBuilder("[EPG] Test program: ");
            builder.append(current.title);
            builder.append(" start=");
            builder.append(start);
            androidx.media3.exoplayer.analytics.InlineHelpers.append(builder, " stop=", stop, " now=");
            androidx.media3.exoplayer.analytics.InlineHelpers.logAppended(builder, now, "GlobalSearchAdapter");
         } while (start <= 0L || stop <= 0L || now < start || now >= stop);

         ContentViewHolder holder = (ContentViewHolder)target;
         ChaineTVEntity channel = (ChaineTVEntity)extra;
         long key = this.key;
         String empty = "";
         // A program with a null title is treated like no program and falls through to the empty
         // display below.
         if (current != null) {
            String title = current.title;
            if (title != null) {
               TextView titleView = holder.metaText2;
               if (titleView != null) {
                  titleView.setText(title);
               }

               TextView subtitleView = holder.subtitleText;
               if (subtitleView != null) {
                  String description = current.description;
                  subtitleView.setText(description != null ? description : empty);
               }

               // Times are parsed again here, and the test below decides whether the live
               // indicator and progress bar are shown.
               long startMillis = DateUtils.parseMillis(current.startTime);
               long stopMillis = DateUtils.parseMillis(current.stopTime);
               View liveIndicator = holder.metaText4;
               ProgressBar progressBar = holder.progressBar;
               // Same test as the loop.
               if (startMillis > 0L && stopMillis > 0L && now >= startMillis && now < stopMillis) {
                  if (liveIndicator != null) {
                     liveIndicator.setVisibility(View.VISIBLE);
                     Log.d("GlobalSearchAdapter", "[LIVE] Affichage indicateur LIVE pour " + channel.getDisplayName());
                  }

                  if (progressBar != null) {
                     progressBar.setVisibility(View.VISIBLE);
                     long duration = stopMillis - startMillis;
                     long elapsed = now - startMillis;
                     if (duration > 0L) {
                        // Percent of the program elapsed, truncated: start 1000, stop 3000 and now
                        // 1500 give 500 * 100 / 2000 = 25.
                        int percent = (int)(elapsed * 100L / duration);
                        progressBar.setProgress(percent);
                        Log.d("GlobalSearchAdapter", "[PROGRESS] " + channel.getDisplayName() + " : " + percent + "%");
                     } else {
                        progressBar.setProgress(0);
                        Log.d("GlobalSearchAdapter", "[PROGRESS] Durée nulle pour " + channel.getDisplayName());
                     }
                  }
               } else {
                  if (liveIndicator != null) {
                     liveIndicator.setVisibility(View.GONE);
                  }

                  if (progressBar != null) {
                     progressBar.setVisibility(View.GONE);
                  }

                  StringBuilder builder = new StringBuilder("[LIVE] PAS de live pour ");
                  builder.append(channel.getDisplayName());
                  builder.append(" (startMillis=");
                  builder.append(startMillis);
                  androidx.media3.exoplayer.analytics.InlineHelpers.append(builder, ", stopMillis=", stopMillis, ", now=");
                  Log.d("GlobalSearchAdapter", builder.append(now).append(")").toString());
               }

               // The break skips the no-program fallback below, which binds the status with a null
               // stop time.
               handler.bindProgramStatus(holder, key, channel.tvgId, current.stopTime);
               break;
            }
         }

         // Reached when no program is airing or its title is null: shows the no-program text and
         // hides the live and progress views.
         TextView titleView = holder.metaText2;
         if (titleView != null) {
            titleView.setText(R.string.no_current_program);
         }

         TextView subtitleView = holder.subtitleText;
         if (subtitleView != null) {
            subtitleView.setText("");
         }

         View liveIndicator = holder.metaText4;
         if (liveIndicator != null) {
            liveIndicator.setVisibility(View.GONE);
         }

         View progressView = holder.progressBar;
         if (progressView != null) {
            progressView.setVisibility(View.GONE);
         }

         handler.bindProgramStatus(holder, key, channel.tvgId, null);
      }
      }

   }
}
