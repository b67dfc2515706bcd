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
import app.listener.ListenerAdapter
import app.epg.ApiCall
import app.epg.CallFuture
import app.epg.ResponseCallAdapter
import app.epg.ResponseConverter
import actions.TaskAction
import callback.SimpleCallback
import crypto.EngineStrategy
import crypto.ProviderEngine
import delegate.CompatDelegate
import delegate.PanelState
import dismiss.DismissHandler
import disposables.TaskDisposable
import drawable.LazyDrawableResource
import fatal.FatalErrors
import functions.EmptyRunnables
import http.CharsetReader
import http.ResponseBody
import jsonstream.JsonStreamReader
import listeners.TextQueryListener
import listeners.ViewActionListener
import menu.MenuCallback
import menu.MenuModel
import options.LoadOptions
import plugins.ErrorPlugins
import reactive.CompletionObserver
import resource.CachedResource
import transcoder.DrawableTranscoder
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
 * Every method casts target to the type one constructor stored for its kind, so calling a method
 * that belongs to another kind throws ClassCastException.
 */
class TaggedDelegate(
    private var target: Any?,
    private val kind: Int,
) : androidx.leanback.app.x_2,
    androidx.leanback.widget.l_2,
    androidx.leanback.widget.e_2,
    androidx.leanback.widget.i0_2,
    com.google.gson.internal.l_2,
    TextQueryListener,
    PremiumActionListener,
    ValueEventListener,
    ResponseCallAdapter,
    ResponseConverter,
    SimpleCallback,
    MenuCallback,
    EngineStrategy,
    DrawableTranscoder,
    ViewActionListener {
    companion object {
        private var instance: TaggedDelegate? = null

        /**
         * Returns quietly on an empty list and throws as soon as there is any element.
         */
        @JvmStatic
        fun failIfNotEmpty(list: List<*>) {
            val iterator = list.iterator()
            if (iterator.hasNext()) {
                throw androidx.media3.exoplayer.analytics.b0_2.g(iterator)
            }
        }

        /**
         * Synchronized so concurrent first calls still create only one instance; holding the
         * application context keeps no Activity alive.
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
     * Kind 6 wraps the Room DAO; every other kind gets the "user_agent_config" preferences that
     * getUserAgent reads.
     */
    constructor(context: Context, label: Int) : this(
        if (label == 6) {
            AppDatabase.getInstance(context.applicationContext).dao()
        } else {
            context.getSharedPreferences("user_agent_config", Context.MODE_PRIVATE)
        },
        label,
    )

    /**
     * Copies the map before wrapping it, so later changes to the adapter's map are not seen here.
     */
    constructor(invocationListener: ListenerAdapter) : this(
        Collections.unmodifiableMap(HashMap(invocationListener.target as HashMap<*, *>)),
        7,
    )
    constructor(gson: com.google.gson.a_2, adapter: com.google.gson.j) : this(adapter, 18)
    constructor(texts: EditText) : this(EditTextHandler(texts), 29)
    /**
     * Only kind 20 gets a counter starting at 0; every other kind keeps a null target.
     */
    constructor(label: Int) : this(if (label == 20) AtomicInteger(0) else null, label)

    /**
     * A closing submenu is resolved to its root menu's panel, which is then closed fully. A root
     * menu closes with the caller's flag. With no matching panel nothing happens.
     */
    override fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean) {
        val rootMenu = menu.rootMenu()
        val isSubMenu = rootMenu !== menu
        val currentMenu = if (isSubMenu) rootMenu else menu

        val self = target as CompatDelegate
        val panels = self.panels
        // A null panel list counts as empty.
        val count = panels?.size ?: 0
        var relevantPanel: PanelState? = null

        for (i in 0 until count) {
            val candidate = panels?.get(i)
            if (candidate != null && candidate.menu === currentMenu) {
                relevantPanel = candidate
                break
            }
        }

        if (relevantPanel != null) {
            if (isSubMenu) {
                self.callOnPanelClosed(relevantPanel.featureId, relevantPanel, rootMenu)
                self.closePanel(relevantPanel, true)
            } else {
                self.closePanel(relevantPanel, allMenusAreClosing)
            }
        }
    }

    override fun b(keyEvent: KeyEvent): Boolean = (target as PlaybackSupportFragment).n(keyEvent)

    override fun convert(value: Any?): Any? {
        // Kind 16 delegates to the wrapped converter and wraps the result, so a null result
        // becomes Optional.empty.
        return when (kind) {
            16 -> {
                val body = value as ResponseBody
                Optional.ofNullable((target as ResponseConverter).convert(body))
            }

            else -> {
                val body = value as ResponseBody
                // The reader is cached on the body, so a second conversion reuses it instead of
                // wrapping the byte source again.
                var source = body.charReader
                if (source == null) {
                    val byteSource = body.source()
                    val contentType = body.contentType()
                    // With no content type or no charset, UTF-8 is used.
                    val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                    source = CharsetReader(byteSource, charset)
                    body.charReader = source
                }
                val reader = JsonStreamReader(source)
                reader.lenient = false
                try {
                    val result = (target as com.google.gson.j).b(reader)
                    // Parsing must reach the end of the document; trailing content fails with "not
                    // fully consumed".
                    if (reader.peekToken() == 10) {
                        result
                    } else {
                        throw com.google.gson.d_2("JSON document was not fully consumed.")
                    }
                } finally {
                    // The body is closed even when parsing throws.
                    body.close()
                }
            }
        }
    }

    override fun getType(): Type = target as Type

    /**
     * A null query becomes an empty search; whitespace is trimmed.
     */
    override fun onQuerySubmitted(query: String?) {
        (target as CustomGroupManagementActivity).applySearch(query?.trim() ?: "", true)
    }

    override fun onSubMenuOpened(menu: MenuModel): Boolean {
        // Only the root menu reports an open; submenus and delegates without an action bar still
        // return true.
        if (menu !== menu.rootMenu()) return true
        val delegate = target as CompatDelegate
        if (!delegate.hasActionBar) return true
        val callback = delegate.window.callback
        if (callback != null && !delegate.isDestroyed) {
            // 108 is the support action bar feature id used by AppCompat.
            callback.onMenuOpened(108, menu)
        }
        return true
    }

    fun getUserAgent(): String {
        val prefs = target as SharedPreferences
        try {
            val custom = prefs.getString("custom_user_agent", null)
            // An empty stored value is treated like an unset one and uses the default.
            if (!TextUtils.isEmpty(custom)) {
                // CR or LF would end an HTTP header line early, and more than 500 characters is
                // refused; either one rejects the custom value.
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
                try {
                    // The rejected value is deleted so later calls skip straight to the default.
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

    override fun adapt(call: ApiCall): Any {
        // The call is enqueued at once, and the future returns before the response arrives.
        val adapter = CallFuture(call)
        call.enqueue(ListenerAdapter(adapter, 16))
        return adapter
    }

    fun dismissView(view: View) {
        // 8 is View.GONE. The view is hidden only while attached, but onDismiss(0) runs either
        // way.
        if (view.parent != null) view.visibility = 8
        (target as DismissHandler).onDismiss(0)
    }

    /**
     * Unlike onQuerySubmitted, this also takes focus away from the search view and its text field.
     */
    override fun onSearchConfirmed(query: String?) {
        val self = target as CustomGroupManagementActivity
        self.applySearch(query?.trim() ?: "", true)

        val searchView = self.searchView
        self.releaseFocus(searchView.findFocus(), true)
        self.searchView.clearFocus()
        self.searchView.findViewById<TextView>(R.id.search_src_text)?.clearFocus()
    }

    override fun wrapResources(
        original: CachedResource?,
        spec: LoadOptions?,
    ): CachedResource? {
        // A null resource stays null rather than being wrapped.
        return if (original == null) null else LazyDrawableResource(target as Resources, original)
    }

    override fun onSidePanelRequested() {
        when (kind) {
            12 -> {
                val fragment = target as GroupListFragment
                // Nothing is posted once the fragment is detached, because its root view may be
                // gone.
                if (fragment.isAdded) {
                    fragment.rootView?.post(DispatchRunnable(this, 3))
                }
            }
            else -> {
                Log.d("VideoPlayerActivity", "Accès aux panneaux latéraux refusé - utilisateur non premium")
            }
        }
    }

    /**
     * Named providers are tried in order, and absent ones are skipped. The first that succeeds
     * wins. If none is installed or all fail, the platform default is used, and its exceptions
     * reach the caller.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun createCipher(transformation: String): Any? {
        val providers = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")
        val installed =
            buildList {
                for (name in providers) {
                    Security.getProvider(name)?.let(::add)
                }
            }
        var firstFailure: Exception? = null
        for (provider in installed) {
            try {
                return (target as ProviderEngine).getInstance(transformation, provider)
            } catch (e: Exception) {
                if (firstFailure == null) firstFailure = e
            }
        }
        return (target as ProviderEngine).getInstance(transformation, null)
    }

    override fun onControlsShown() {
        when (kind) {
            12 -> {
                (target as GroupListFragment).controlsShown = true
            }
            else -> {
                val activity = target as VideoPlayerActivity
                val sidePanel = activity.sidePanel
                // The isSidePanelShown flag stops a repeat call from restarting the animation.
                // Controls are hidden so they do not sit over the panel.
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

    override fun onCancelled(error: DatabaseError) {
        Log.e("QRConnectionFragment", "Firebase listener cancelled", error.toException())

        // The error text is shown and the connection listener is told the connection failed.
        val fragment = target as QRConnectionFragment
        fragment.statusText?.setText(R.string.qr_status_error)
        fragment.connectionListener?.let { (it as M3ULoadingActivity).onConnectionFailed("Firebase connection failed") }
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (!dataSnapshot.exists()) {
            Log.d("QRConnectionFragment", "QR Code data snapshot does not exist")
            return
        }

        // A typed String read is tried first, and the raw value is used when it throws or gives
        // null.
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
        // Listening is not stopped here, so a later valid write can still be received.
        if (url.isNullOrEmpty()) {
            Log.w("QRConnectionFragment", "QR Code data received but URL is null or empty")
            fragment.statusText?.setText(R.string.qr_status_error)
            return
        }

        Log.d("QRConnectionFragment", "QR Code data received: $url")

        fragment.onboardingAnalytics?.let { onboardingAnalytics ->
            val bundle = Bundle().apply { putLong("qr_scanned_timestamp", System.currentTimeMillis()) }
            (onboardingAnalytics.firebaseAnalytics as FirebaseAnalytics).logEvent("qr_code_scanned", bundle)
            Log.d("OnboardingAnalytics", "QR Code scanned successfully")
            onboardingAnalytics.trackConnectionMethod("qr")
        }

        fragment.connectionListener?.let { listener ->
            val activity = listener as M3ULoadingActivity
            Log.d("FadeMove", "QR Code data received: $url")
            activity.onboardingAnalytics.trackConnectionTime(System.currentTimeMillis(), "qr")
            // Loading runs on the UI thread because Firebase callbacks may not.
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

        // Stopping last ensures every success step above runs once for this snapshot.
        fragment.stopListening()
    }

    override fun p(
        direction: Int,
        focused: View?,
    ): View? {
        val fragment = target as DetailsSupportFragment
        val gridView = fragment.Q.b

        // 33 is FOCUS_UP and 130 is FOCUS_DOWN. Up from the grid moves to c when c can take focus,
        // and down from c moves back to the grid. Every other move keeps the default.
        if (gridView != null && gridView.hasFocus()) {
            if (direction == 33 && fragment.c?.hasFocusable() == true) {
                return fragment.c
            }
        } else if (fragment.c?.hasFocus() == true && direction == 130) {
            fragment.Q.b?.let { return it }
        }

        return focused
    }

    fun onSubscribe(observer: CompletionObserver) {
        // The disposable is handed out before the action runs, so the observer can dispose it
        // during the run.
        val parentCompositeDisposable = EmptyRunnables.EMPTY
        val childCompositeDisposable = TaskDisposable(parentCompositeDisposable)
        observer.onSubscribe(childCompositeDisposable)

        try {
            (target as TaskAction).run()
        } catch (throwable: Throwable) {
            // Fatal throwables are rethrown. Once disposed, errors go to ErrorPlugins instead of
            // the observer, and completion is skipped.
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

    /**
     * This always throws, with target as the message.
     */
    override fun z(): Any = throw com.google.gson.d_2(target as String)

}
