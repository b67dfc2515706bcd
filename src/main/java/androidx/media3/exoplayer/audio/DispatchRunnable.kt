/*
 * Packs a kind code, an integer and a target object into one Runnable, so that one class can carry
 * many small deferred UI actions. run() switches on kind, casts target to the type that branch
 * expects, and uses id as a list position, a progress value or a key. All three fields are set
 * once in a constructor and never change. A target whose runtime type does not match its kind
 * fails with a ClassCastException when run.
 */
package androidx.media3.exoplayer.audio

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ListAdapter

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.sidesheet.SideSheetBehavior
import com.oscar.flix.R
import com.albevo.wave_iptv.AppVersionFragment
import com.albevo.wave_iptv.LoadingActivity
import com.albevo.wave_iptv.ProfileSelectionActivity
import com.albevo.wave_iptv.ProgramGuideGridView
import com.albevo.wave_iptv.SerieDetailsActivity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

import app.customgroups.FocusRunnable
import app.customgroups.GridBinding

import app.ui.ActivityLaunchRunnable
import app.ui.MemoryCache
import app.ui.ChannelGridHolder
import app.ui.ChannelPanel
import app.ui.ChannelUpdatePayload
import app.ui.DataHolder
import app.ui.DownloadViewHolder
import app.ui.PosterFetchTask

import androidx.core.content.res.ResourcesCompat.FontCallback as j

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The list adapter whose selection row kind 13 refreshes. */
typealias o0_2 = ListAdapter<*, *>

// Runs one of several deferred UI tasks, selected by kind.
class DispatchRunnable : Runnable {
    /**
     * Selects the branch in run(). Kinds 1, 2 and 4 to 13 have their own branches, and any other value
     * casts target to j.
     */
    @JvmField val kind: Int
    @JvmField val id: Int
    @JvmField val target: Any

    // Shortcut for the adapter refresh: kind is fixed at 13, so callers pass only the row index
    // and the adapter.
    constructor(id: Int, target: o0_2) {
        this.kind = 13
        this.id = id
        this.target = target
    }

    // The target's runtime type must match what the branch for kind casts it to.
    constructor(target: Any, id: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.id = id
    }

    override fun run() {
        when (this.kind) {
            1 -> {
                val groupListFragment = this.target as CustomGroupManagementActivity
                val fragment = groupListFragment
                val idx = this.id
                
                // Without a layout manager there is no row to look up, so the task ends quietly.
                val lm = fragment.contentRecycler.layoutManager ?: return
                // findViewByPosition returns null for a row that is not attached. In that case the
                // list scrolls so the row gets laid out, and a FocusRunnable is posted to focus it
                // after that layout pass.
                val vh = lm.findViewByPosition(idx)
                if (vh != null) {
                    vh.requestFocus()
                } else {
                    fragment.contentRecycler.scrollToPosition(idx)
                    fragment.contentRecycler.post(FocusRunnable(lm, idx, 0))
                }
            }
            2 -> {
                val gridBinding = this.target as GridBinding
                val pos = this.id
                // On vérifie si on peut récupérer le ViewHolder et gérer le focus
                val vh = gridBinding.recycler.findViewHolderForAdapterPosition(pos)
                // findViewHolderForAdapterPosition gives null when the row is not laid out. Then
                // the ?. chain below does nothing and no scroll is tried.
                if (vh != null && vh.itemView != null && vh.itemView.hasFocus()) {
                    return // Focus déjà là
                }
                
                vh?.itemView?.requestFocus() // On essaie de redonner le focus
            }
            4 -> {
                (this.target as AppVersionFragment).setProgress(this.id, true, false)
                (this.target as AppVersionFragment).setStatusText((this.target as AppVersionFragment).getString(R.string.app_version_download_progress, this.id))
            }
            5 -> {
                val progressBar = this.target as ProgressBar
                val currentProgress = this.id
                // Setting 0 first means the setter always sees a new value, even when id equals
                // the current progress. For example, id 40 on a bar already at 40 goes 40, then 0,
                // then 40.
                progressBar.progress = 0
                progressBar.progress = currentProgress
            }
            6 -> {
                (this.target as ProgramGuideGridView).layoutManager?.apply {
                    // Only a LinearLayoutManager offers scrollToPositionWithOffset. Offset 0 puts
                    // row id flush with the start edge, and other managers are left alone.
                    if (this is LinearLayoutManager) this.scrollToPositionWithOffset(this@DispatchRunnable.id, 0)
                }
            }
            7 -> {
                (this.target as ChannelGridHolder).host.recycler.findViewHolderForAdapterPosition(this.id)?.itemView?.requestFocus()
            }
            9 -> {
                // Prefetches the backdrop and poster for this series on activity.executor before
                // opening it. It waits at most 2 seconds. On success and on any Exception alike,
                // serieId is put on launchIntent and ActivityLaunchRunnable kind 1 is posted.
                val serieId = this.id
                val activity = this.target as LoadingActivity
                val handler = activity.handler

                try {
                    val dataHolder = DataHolder.getInstance(activity)
                    val backdropUrl = dataHolder.getBackdropUrl(serieId)
                    val posterKey = "poster_$serieId"
                    
                    val posterUrl = (dataHolder.second as MemoryCache).get(posterKey) as String?
                    
                    val futures = mutableListOf<CompletableFuture<*>>()

                    // A backdrop value of "[]" is treated like an empty one and not fetched.
                    if (!backdropUrl.isNullOrEmpty() && backdropUrl != "[]") {
                        futures.add(CompletableFuture.supplyAsync(PosterFetchTask(activity, backdropUrl, 3), activity.executor))
                    }

                    // The poster is skipped when its URL equals the backdrop URL, so one image is
                    // not fetched twice.
                    if (!posterUrl.isNullOrEmpty() && posterUrl != backdropUrl) {
                        futures.add(CompletableFuture.supplyAsync(PosterFetchTask(activity, posterUrl, 0), activity.executor))
                    }

                    // get blocks the calling thread. With an empty list, allOf completes at once.
                    // A timeout raises TimeoutException, which the catch below handles like any
                    // other failure.
                    CompletableFuture.allOf(*futures.toTypedArray()).get(2, TimeUnit.SECONDS)
                    
                    activity.launchIntent.putExtra("serieId", serieId)
                    handler.post(ActivityLaunchRunnable(activity, 1))
                    
                } catch (e: Exception) {
                    activity.launchIntent.putExtra("serieId", serieId)
                    handler.post(ActivityLaunchRunnable(activity, 1))
                }
            }
            10 -> {
                val activity = this.target as ProfileSelectionActivity
                val position = this.id
                val lm = activity.profilesRecycler.layoutManager!!
                val vh = lm.findViewByPosition(position)
                if (vh != null) {
                    // Focus goes to the avatar image inside the row if there is one, and to the
                    // row view otherwise. A row that is not laid out gets no focus.
                    val avatarView = vh.findViewById<ShapeableImageView>(R.id.ivProfileAvatar)
                    if (avatarView != null) {
                        avatarView.requestFocus()
                    } else {
                        vh.requestFocus()
                    }
                }
            }
            11 -> {
                val fragment2 = this.target as ChannelPanel
                val position = fragment2.position
                val progress = this.id
                
                // Trouver le RecyclerView et mettre à jour la ProgressBar
                var current: View? = fragment2.activity.programListView
                while (current != null && current !is RecyclerView) {
                    current = current.parent as? View
                }
                val vh = (current as? RecyclerView)?.findViewHolderForAdapterPosition(position)
                
                // Only DownloadViewHolder rows are updated. For example, progress 42 sets the bar
                // to 42 and the label to "42%".
                if (vh is DownloadViewHolder) {
                    vh.progressBar?.progress = progress
                    vh.progressText?.text = "$progress%"
                }
            }
            12 -> {
                val selectionManager = this.target as SerieDetailsActivity
                selectionManager.seasonsLoading.remove(this.id)
            }
            13 -> {
                val adapter = this.target as o0_2
                // The check against itemCount skips rows past the end of the list. Passing a
                // payload lets the adapter rebind only the selection state rather than the whole
                // row.
                if (this.id < adapter.itemCount) {
                    adapter.notifyItemChanged(this.id, "SELECTION_CHANGED")
                }
            }
            else -> {
                (this.target as j).onFontRetrievalFailed(this.id)
            }
        }
    }
}
