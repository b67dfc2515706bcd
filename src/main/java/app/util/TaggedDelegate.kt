/*
 * Routes callbacks from several listener interfaces to one untyped `target`, and `kind` picks the
 * behaviour for the callbacks that depend on it. The secondary constructors choose the target: a
 * DAO or a preferences file, a frozen copy of a map, a wrapped `EditText`, or a counter. Each
 * callback casts `target` to the type it expects, so an instance must only receive the callbacks
 * that match how it was built. The file also handles the User-Agent lookup, the QR-code Firebase
 * listener that hands a URL to the loading activity, the player's side-panel opening, and a
 * completable that runs an action.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.M3ULoadingActivity
import com.albevo.wave_iptv.QRConnectionFragment
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.ui.DispatchRunnable
import app.ui.QrLoadRunnable
import app.network.UrlValidator
import app.listener.ListenerAdapter
import io.reactivex.rxjava3.functions.Action as TaskAction
import callback.SimpleCallback
import dismiss.DismissHandler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.Exceptions as FatalErrors
import io.reactivex.rxjava3.internal.functions.Functions
import listeners.TextQueryListener
import listeners.ViewActionListener
import io.reactivex.rxjava3.plugins.RxJavaPlugins as ErrorPlugins
import io.reactivex.rxjava3.core.CompletableObserver as CompletionObserver
import kotlin.text.Charsets
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.util.Collections
import java.util.HashMap
import java.util.Optional
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.NoSuchPaddingException

/**
 * `target` is public and mutable, so whatever sets it must give an object of the type that the
 * next callback casts to.
 */
class TaggedDelegate(
    var target: Any?,
    private val kind: Int,
) : TextQueryListener,
    PremiumActionListener,
    ValueEventListener,
    SimpleCallback,
    ViewActionListener {
    companion object {
        private var instance: TaggedDelegate? = null

        /**
         * Returns quietly for an empty list. If the list has any element, it throws the exception
         * that `unexpectedElement` builds from the iterator, which is positioned at the first
         * element.
         */
        @JvmStatic
        fun failIfNotEmpty(list: List<*>) {
            val iterator = list.iterator()
            if (iterator.hasNext()) {
                throw androidx.media3.exoplayer.analytics.InlineHelpers.unexpectedElement(iterator)
            }
        }

        /**
         * Lazily creates one shared instance with kind 0, whose target is the `user_agent_config`
         * preferences, so that `getUserAgent` works on it. The lock keeps concurrent first calls
         * from creating two instances.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): TaggedDelegate {
            if (instance == null) {
                instance = TaggedDelegate(context.applicationContext, 0)
            }
            return instance!!
        }
    }

    /**
     * Label 6 targets the favourites DAO. Every other label targets the `user_agent_config`
     * preferences.
     */
    constructor(context: Context, label: Int) : this(
        if (label == 6) {
            AppDatabase.getInstance(context.applicationContext).chaineFavoriteDao()
        } else {
            context.getSharedPreferences("user_agent_config", Context.MODE_PRIVATE)
        },
        label,
    )

    /**
     * Copies the adapter's HashMap into a new map and makes it read-only, so later changes to the
     * adapter's map do not show through.
     */
    constructor(invocationListener: ListenerAdapter) : this(
        Collections.unmodifiableMap(HashMap(invocationListener.target as HashMap<*, *>)),
        7,
    )
    constructor(texts: EditText) : this(EditTextHandler(texts), 29)
    /**
     * Only label 20 gets a counter that starts at 0. For any other label the target is null.
     */
    constructor(label: Int) : this(if (label == 20) AtomicInteger(0) else null, label)

    override fun onQuerySubmitted(query: String?) {
        (target as CustomGroupManagementActivity).applySearch(query?.trim() ?: "", true)
    }

    /**
     * Accepts a stored custom value only if it is non-empty, at most 500 characters long, and free
     * of CR and LF. For example, a 600-character value is logged as too long, removed from the
     * preferences, and the default is returned. Any exception while reading also gives the
     * default.
     */
    fun getUserAgent(): String {
        val prefs = target as SharedPreferences
        try {
            val custom = prefs.getString("custom_user_agent", null)
            if (!TextUtils.isEmpty(custom)) {
                val invalid = custom!!.length > 500 || custom.contains("\n") || custom.contains("\r")
                if (custom.length > 500) {
                    Log.w("UserAgentConfig", "User-Agent too long (>500 chars)")
                } else if (invalid) {
                    Log.w("UserAgentConfig", "User-Agent contains invalid characters (newlines)")
                }
                if (!invalid) {
                    Log.d("UserAgentConfig", "Using custom User-Agent: $custom")
                    return custom
                }
                Log.w("UserAgentConfig", "Custom User-Agent is invalid, falling back to default")
                // Removing the bad value means the next call goes straight to the default instead
                // of logging the same warning again.
                try {
                    prefs.edit().remove("custom_user_agent").apply()
                    Log.i("UserAgentConfig", "Invalid custom User-Agent cleared")
                } catch (e2: Exception) {
                    Log.e("UserAgentConfig", "Error clearing invalid User-Agent", e2)
                }
            }
        } catch (e: Exception) {
            Log.e("UserAgentConfig", "Error retrieving custom User-Agent, using default", e)
        }
        Log.d("UserAgentConfig", "Using default User-Agent: OscarFlix/1.0 ExoPlayer/Media3")
        return "OscarFlix/1.0 ExoPlayer/Media3"
    }

    fun dismissView(view: View) {
        // The view is hidden only while attached, but onDismiss(0) runs either way.
        if (view.parent != null) view.visibility = View.GONE
        (target as DismissHandler).onDismiss(0)
    }

    /**
     * Null becomes an empty query. After the search is applied, focus is released from the search
     * view and from its inner text field, so the key that confirmed the search does not stay on
     * the field.
     */
    override fun onSearchConfirmed(query: String?) {
        val self = target as CustomGroupManagementActivity
        self.applySearch(query?.trim() ?: "", true)

        val searchView = self.searchView
        self.releaseFocus(searchView.findFocus(), true)
        self.searchView.clearFocus()
        self.searchView.findViewById<TextView>(R.id.search_src_text)?.clearFocus()
    }

    /** The object this delegate acts for (the name DispatchRunnable kind 3 reads). */
    val owner: Any? get() = target

    /**
     * Only kind 12 reacts, and only while its fragment is attached. It posts the kind-3 runnable,
     * which reads this delegate's `owner`. Every other kind just logs that non-premium users are
     * refused the side panels.
     */
    override fun onActionClick() {
        when (kind) {
            12 -> {
                val fragment = target as GroupListFragment
                if (fragment.isAdded) {
                    fragment.rootView?.post(DispatchRunnable(this, 3))
                }
            }
            else -> {
                Log.d("VideoPlayerActivity", "Accès aux panneaux latéraux refusé - utilisateur non premium")
            }
        }
    }

    override fun onControlsShown() {
        when (kind) {
            12 -> {
                (target as GroupListFragment).controlsShown = true
            }
            else -> {
                // The side panel opens only if it is not already shown and exists. The list post
                // waits until the list can take it. Visible player controls are hidden so they do
                // not overlap the panel.
                val activity = target as VideoPlayerActivity
                val sidePanel = activity.sidePanel
                if (!activity.isSidePanelShown && sidePanel != null) {
                    activity.isSidePanelShown = true
                    sidePanel.visibility = View.VISIBLE
                    sidePanel.startAnimation(activity.sidePanelAnimation)
                    activity.sidePanelList?.post(DispatchRunnable(this, 15))
                    if (activity.controlsVisible) {
                        activity.hideControls()
                    }
                }
            }
        }
    }

    /**
     * Shows the error status and reports the failure to the host, which must be an
     * M3ULoadingActivity.
     */
    override fun onCancelled(error: DatabaseError) {
        Log.e("QRConnectionFragment", "Firebase listener cancelled", error.toException())

        val fragment = target as QRConnectionFragment
        fragment.statusText?.setText(R.string.qr_status_error)
        fragment.connectionListener?.let { (it as M3ULoadingActivity).onConnectionFailed("Firebase connection failed") }
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (!dataSnapshot.exists()) {
            Log.d("QRConnectionFragment", "QR Code data snapshot does not exist")
            return
        }

        // The typed read can throw when the node is not a plain string. In that case `url` becomes
        // null and the raw value is examined below.
        var url = try {
            dataSnapshot.getValue(String::class.java)
        } catch (e: Exception) {
            Log.w("QRConnectionFragment", "Failed to get as String, trying as Object", e)
            null
        }

        if (url == null) {
            try {
                when (val rawValue = dataSnapshot.value) {
                    is String -> url = rawValue
                    is Map<*, *> -> {
                        // Take the first entry that looks like a URL
                        for (key in rawValue.keys) {
                            // A non-String key fails this cast, and the catch below logs the
                            // failure. The URL then stays null.
                            val value = rawValue[key as String]
                            if (value is String && value.startsWith("http")) {
                                url = value
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("QRConnectionFragment", "Failed to parse Firebase data", e)
            }
        }

        val fragment = target as QRConnectionFragment
        // On a missing URL the listener is left running, so a later snapshot can still deliver
        // one.
        if (url.isNullOrEmpty()) {
            Log.w("QRConnectionFragment", "QR Code data received but URL is null or empty")
            fragment.statusText?.setText(R.string.qr_status_error)
            return
        }

        Log.d("QRConnectionFragment", "QR Code data received: ${UrlValidator.sanitizeForLog(url)}")

        fragment.onboardingAnalytics?.let { onboardingAnalytics ->
            val bundle = Bundle().apply { putLong("qr_scanned_timestamp", System.currentTimeMillis()) }
            (onboardingAnalytics.firebaseAnalytics as FirebaseAnalytics).logEvent("qr_code_scanned", bundle)
            Log.d("OnboardingAnalytics", "QR Code scanned successfully")
            onboardingAnalytics.trackConnectionMethod("qr")
        }

        fragment.connectionListener?.let { listener ->
            val activity = listener as M3ULoadingActivity
            Log.d("FadeMove", "QR Code data received: ${UrlValidator.sanitizeForLog(url)}")
            activity.onboardingAnalytics.trackConnectionTime(System.currentTimeMillis(), "qr")
            // Loading the URL is posted to the UI thread because Firebase delivers data callbacks
            // on its own schedule.
            activity.runOnUiThread(QrLoadRunnable(activity, url, 1))
        }

        fragment.statusText?.setText(R.string.qr_status_received)

        fragment.activity?.let { hostActivity ->
            val logo = hostActivity.findViewById<ImageView>(R.id.ivAppLogo)
            val qrCode = hostActivity.findViewById<ImageView>(R.id.ivQRCodeOverlay)
            if (logo != null && qrCode != null) {
                QRConnectionFragment.swapOverlayWithLogo(qrCode, logo)
            }
        }

        // Stops listening only after a valid URL has been handed on, so later snapshots are not
        // handled again.
        fragment.stopListening()
    }

    /**
     * Works like a completable built from an action. The observer first receives a disposable,
     * then the action runs, then completion is signalled. A non-fatal error goes to the observer
     * if it has not disposed, and otherwise goes to the global error handler. Fatal errors are
     * rethrown by `throwIfFatal`.
     */
    fun onSubscribe(observer: CompletionObserver) {
        val parentCompositeDisposable = Functions.EMPTY_RUNNABLE
        val childCompositeDisposable = Disposable.fromRunnable(parentCompositeDisposable)
        observer.onSubscribe(childCompositeDisposable)

        try {
            (target as TaskAction).run()
        } catch (throwable: Throwable) {
            FatalErrors.throwIfFatal(throwable)
            if (!childCompositeDisposable.isDisposed()) {
                observer.onError(throwable)
            } else {
                ErrorPlugins.onError(throwable)
            }
            return
        }

        if (!childCompositeDisposable.isDisposed()) {
            observer.onComplete()
        }
    }

}
