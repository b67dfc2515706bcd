/*
 * Acts as one callback object for several screens, with the integer kind chosen at construction
 * deciding which target it casts and drives. Kind 13 handles global search input: f delays each
 * keystroke's search by 300 ms and resets the screen on empty input, while k runs a submitted
 * query at once unless that same query already completed. Premium callbacks go to m when denied
 * and o when granted; these either open group management, mark preferences as premium, or show the
 * video player's related-content panel. The database callbacks turn a QR-code connection payload
 * into a URL and an optional EPG URL, and retry some errors up to three times.
 */
package app.listener

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.oscar.flix.R
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GlobalSearchActivity
import com.albevo.wave_iptv.PreferencesFragment
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream

// One object serves many callback roles; `kind` selects the behaviour and `target` holds the state it works on.
open class ListenerAdapter private constructor(@JvmField val kind: Int, @JvmField val target: Any?) :
    ValueEventListener,
    app.util.PremiumActionListener,
    androidx.appcompat.widget.SearchView.OnQueryTextListener {

    /**
     * Takes the same two values in swapped order and stores them unchanged.
     */
    constructor(target: Any?, kind: Int) : this(kind, target)

    /**
     * kind picks the initial target: kind 25 gets a list, 29 an ordered set, and any other kind a
     * map.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            25 -> ArrayList<Any?>()
            29 -> LinkedHashSet<Any?>()
            else -> HashMap<Any?, Any?>()
        }
    )

    private fun reset() {
        // Unused in ListenerAdapter
    }

    fun b(positionStart: Int, itemCount: Int) {}

    /**
     * Skips up to byteCount bytes of the InputStream target and returns how many were actually
     * passed over; a negative count returns 0 without touching the stream.
     */
    @Throws(IOException::class)
    fun e(byteCount: Long): Long {
        if (byteCount < 0) return 0

        var remaining = byteCount
        while (remaining > 0) {
            val stream = this.target as InputStream
            // skip may return less than asked, so the loop keeps going until the count is used up
            // or the stream ends.
            val skipped = stream.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else {
                // skip() made no progress, fall back to reading a single byte
                if (stream.read() == -1) break // End of stream
                remaining--
            }
        }
        // Example: with byteCount 10, skip returns 6, then 0 with read giving a byte, then 3, so
        // 10 is returned; if read had hit end of stream with 4 left, 6 would be returned.
        return byteCount - remaining
    }

    /**
     * Cancels any pending delayed search first, so only the latest keystroke can fire.
     */
    fun f(query: String) {
        // Drops leading and trailing characters up to and including space, as Java's String.trim
        // does.
        val trimmed = query.trim { it <= ' ' }
        val obj = this.target as GlobalSearchActivity
        val pending = obj.pendingSearchRunnable
        if (pending != null) {
            obj.mainHandler.removeCallbacks(pending)
            obj.pendingSearchRunnable = null
        }
        // A changed query invalidates the running search by setting its generation to -1 and
        // clears searchCompleted, so a later submit in k runs it again.
        if (trimmed != obj.lastQuery) {
            val searchJob = obj.searchCoordinator
            if (searchJob != null) {
                // Both steps run while holding syncLock, so they don't interleave with other code
                // synchronized on that lock.
                synchronized(searchJob.syncLock) {
                    searchJob.generation.set(-1L)
                    searchJob.cancelPending()
                }
            }
            obj.searchCompleted = false
        }
        // Three or more characters schedule startSearch after 300 ms; one or two characters
        // schedule nothing and leave the views as they are, though any pending search was already
        // removed above.
        if (trimmed.length >= 3) {
            val runnable = Runnable { obj.startSearch(trimmed) }
            obj.pendingSearchRunnable = runnable
            obj.mainHandler.postDelayed(runnable, 300L)
        } else if (trimmed.isEmpty()) {
            obj.currentQuery = ""
            obj.lastQuery = ""
            obj.searchCompleted = false
            val string = obj.getString(R.string.ui_commencez_a_taper_pour_rechercher)
            // 0 is View.VISIBLE and 8 is View.GONE: the hint message shows while the results and
            // loading views are hidden.
            obj.emptyStateContainer.visibility = 0
            obj.emptyMessageView.text = string
            obj.resultsRecycler.visibility = 8
            obj.loadingContainer.visibility = 8
            obj.resultsAdapter.setSearchQuery("")
        }
    }

    /** Kind 13: typing in the global search field. */
    override fun onQueryTextChange(newText: String?): Boolean {
        // A null text becomes empty, which takes the reset branch in f; returning true marks the
        // event as handled.
        f(newText ?: "")
        return true
    }

    /** Kind 13: the global search query submitted. */
    override fun onQueryTextSubmit(query: String?): Boolean {
        // A null query becomes empty, which k ignores.
        k(query ?: "")
        return true
    }

    fun h(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return false
    }

    /**
     * Submissions shorter than three characters do nothing. Otherwise the keyboard and focus are
     * cleared, the query is saved, and the toast runnable is posted after 1000 ms whether or not
     * the search is rerun.
     */
    fun k(query: String) {
        if (query.isNotEmpty() && query.length >= 3) {
            val obj = this.target as GlobalSearchActivity
            obj.hideKeyboard2()
            obj.searchView.clearFocus()

            val searchEditText = GlobalSearchActivity.findEditText(obj.searchView)
            searchEditText?.clearFocus()

            obj.settingsRepo.saveSearchQuery(query)

            val sameQuery = query == obj.lastQuery
            val handler = obj.mainHandler
            // Example: submitting "news" right after a completed "news" search skips startSearch;
            // if that search hasn't completed yet, the pending delayed run is removed so
            // startSearch isn't called twice.
            if (!sameQuery || !obj.searchCompleted) {
                val pending = obj.pendingSearchRunnable
                if (pending != null) {
                    handler.removeCallbacks(pending)
                    obj.pendingSearchRunnable = null
                }
                obj.startSearch(query)
            }

            handler.postDelayed(app.ui.ToastRunnable(obj, 4), 1000L)
        }
    }

    override fun onPremiumDenied() = m()

    override fun onActionClick() = o()

    /**
     * Premium denied: kind 12 does nothing, kind 14 marks the check as done without granting
     * premium, and every other kind only logs.
     */
    fun m() {
        when (this.kind) {
            12 -> {
            }
            14 -> {
                (this.target as PreferencesFragment).premiumCheckDone = true
            }
            else -> {
                Log.d("VideoPlayerActivity", "[RelatedContent] Acc\u00e8s aux panneaux lat\u00e9raux refus\u00e9 - utilisateur non premium")
            }
        }
    }

    /**
     * Returns false once the AtomicBoolean target is set or the current thread is interrupted;
     * with a null target only interruption is checked, and progress is never read.
     */
    fun n(progress: Long): Boolean {
        val cancelled = this.target as AtomicBoolean?
        if (cancelled != null && cancelled.get()) {
            return false
        }
        return !Thread.currentThread().isInterrupted
    }

    /**
     * Premium granted: each kind casts target to its own screen type, so a mismatched kind and
     * target throw ClassCastException.
     */
    fun o() {
        when (this.kind) {
            12 -> {
                val obj = this.target as FilmsActivity
                obj.openedGroupManagement = true
                // Selection and reload flags are stored before the management screen starts, with
                // extras marking it as VOD opened from films.
                obj.restoredSelection = obj.currentSelection
                obj.reloadOnResume = true
                val intent = Intent(obj, CustomGroupManagementActivity::class.java)
                intent.putExtra("extra_group_type", "VOD")
                intent.putExtra("extra_entrypoint", "entry_films")
                obj.startActivity(intent)
            }
            14 -> {
                val obj = this.target as PreferencesFragment
                obj.isPremiumUser = true
                obj.premiumCheckDone = true
                obj.refreshPremiumViews()
            }
            else -> {
                val obj = this.target as VideoPlayerActivity
                // The panel opens only when it exists and isn't already visible.
                if (obj.relatedContentPanel == null) {
                    Log.e("VideoPlayerActivity", "[RelatedContent] relatedContentPanel est null ! V\u00e9rifier setupRelatedContentPanel()")
                } else if (obj.relatedPanelVisible) {
                    Log.d("VideoPlayerActivity", "[RelatedContent] Panneau d\u00e9j\u00e0 visible, ignorer la demande d'affichage")
                } else {
                    Log.d("VideoPlayerActivity", "[RelatedContent] Conditions valid\u00e9es, affichage du panneau")
                    // The flag is set before other panels close and the animation starts, so a
                    // second request during the animation hits the already-visible branch.
                    obj.relatedPanelVisible = true
                    if (obj.leftPanelVisible) {
                        Log.d("VideoPlayerActivity", "[RelatedContent] Fermeture du panneau gauche avant affichage")
                        // The left panel is closed through the series or group variant, chosen by
                        // isSeriesContent.
                        if (obj.isSeriesContent) obj.closeSeriesPanel()
                        else obj.closeGroupPanel()
                    }
                    if (obj.controlsVisible) {
                        Log.d("VideoPlayerActivity", "[RelatedContent] Fermeture des contr\u00f4les avant affichage")
                        obj.hideControls()
                    }
                    val titleView = obj.relatedPanelTitleTextView
                    if (titleView != null) {
                        titleView.text = if (obj.isSeriesContent) obj.getString(R.string.text_contenu_meme_serie) else obj.getString(R.string.text_contenu_meme_groupe)
                    } else {
                        Log.w("VideoPlayerActivity", "[RelatedContent] relatedPanelTitleTextView est null")
                    }
                    obj.relatedContentPanel.visibility = 0
                    Log.d("VideoPlayerActivity", "[RelatedContent] Panneau mis \u00e0 VISIBLE, d\u00e9marrage animation")
                    obj.relatedContentPanel.startAnimation(obj.relatedPanelAnimation)
                }
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        val obj = this.target as ConnectionMenuSlideFragment
        var isRetryable = false
        // Only codes -24, -10 and -4 count as retryable; all others, including -6 and -3, go
        // straight to the error path below.
        when (error.code) {
            -24, -10, -4 -> isRetryable = true
            -6, -3 -> {
                Log.d("ConnectionMenuSlideFragment", "[QR CODE] Error is NOT retryable (auth issue): " + error.code)
            }
            else -> {
                Log.d("ConnectionMenuSlideFragment", "[QR CODE] Error is NOT retryable (unknown): " + error.code)
            }
        }

        if (isRetryable) {
            Log.d("ConnectionMenuSlideFragment", "[QR CODE] Error is retryable: " + error.code)
            // retryCount goes up before the retry is scheduled, so with retryCount at 2 the third
            // retry logs "3/3" and the next retryable error falls through to the error path.
            if (obj.retryCount < 3) {
                obj.retryCount++
                Log.w("ConnectionMenuSlideFragment", "[QR CODE] Attempting Firebase retry " + obj.retryCount + "/3")
                // Two runnables are posted: variant 0 after 2000 ms on retryHandler and variant 1
                // right away on the UI thread.
                obj.retryHandler.postDelayed(app.connection.ReconnectRunnable(this, 0), 2000L)
                if (obj.activity != null) {
                    obj.activity?.runOnUiThread(app.connection.ReconnectRunnable(this, 1))
                }
                return
            }
        }
        // Errors are passed to the UI thread only while the fragment has an activity; otherwise
        // they are dropped.
        if (obj.activity != null) {
            obj.activity?.runOnUiThread(app.ui.DeferredTaskRunnable(this, error, 25))
        }
    }

    /**
     * A missing snapshot, or one whose URL ends up null or blank, returns without analytics,
     * dispatch or status change.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        val obj = this.target as ConnectionMenuSlideFragment
        try {
            if (snapshot.exists()) {
                var url: String? = null
                var epgUrl: String? = null

                if (snapshot.value is HashMap<*, *>) {
                    val data = snapshot.value as HashMap<*, *>
                    // Lookup order: the value key when type is "url", then url, then value.
                    // Example: {type:"epg", value:"x", url:"y"} yields "y". Values that aren't
                    // strings become null.
                    url = if (data.containsKey("type") && data.containsKey("value") && "url" == data["type"]) {
                        data["value"] as? String
                    } else if (data.containsKey("url")) {
                        data["url"] as? String
                    } else if (data.containsKey("value")) {
                        data["value"] as? String
                    } else {
                        null
                    }

                    val potentialEpg = when {
                        data.containsKey("epg") -> data["epg"] as? String
                        data.containsKey("epgUrl") -> data["epgUrl"] as? String
                        else -> null
                    }
                    // The EPG URL comes from epg, else epgUrl, and is trimmed; " abc " becomes
                    // "abc" and an all-blank string becomes null.
                    epgUrl = potentialEpg?.trim { it <= ' ' }?.takeIf { it.isNotEmpty() }
                } else if (snapshot.value is String) {
                    url = snapshot.getValue(String::class.java)
                }

                // The URL is only trimmed for this check, so it is dispatched with any surrounding
                // spaces kept.
                if (url == null || url.trim { it <= ' ' }.isEmpty()) {
                    return
                }

                val analytics = obj.onboardingAnalytics
                if (analytics != null) {
                    val bundle = Bundle()
                    bundle.putLong("qr_scanned_timestamp", System.currentTimeMillis())
                    (analytics.firebaseAnalytics as FirebaseAnalytics).logEvent("qr_code_scanned", bundle)
                    Log.d("OnboardingAnalytics", "QR Code scanned successfully")
                    obj.onboardingAnalytics!!.trackConnectionMethod("qr")
                }

                // URL and EPG URL reach the UI thread only when both the callback and the activity
                // exist, but the status text below is updated either way.
                if (obj.connectionStatusCallback != null && obj.activity != null) {
                    obj.activity?.runOnUiThread(app.ui.DispatchTask(28, this, url, epgUrl))
                }

                val statusView = obj.qrStatusText
                if (statusView != null) {
                    statusView.setText(R.string.qr_status_received)
                }
            }
        } catch (e: Exception) {
            // Any exception during parsing or dispatch is logged and passed to the UI thread with
            // variant 26, again only while an activity is attached.
            Log.e("ConnectionMenuSlideFragment", "[QR CODE] Error processing Firebase data", e)
            if (obj.activity != null) {
                obj.activity?.runOnUiThread(app.ui.DeferredTaskRunnable(this, e, 26))
            }
        }
    }

    fun p(position: Int) {}

    fun w(state: Int) {}

}
