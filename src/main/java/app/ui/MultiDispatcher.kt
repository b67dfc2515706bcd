/*
 * One class plays several roles, chosen by kind and by what target holds. Each constructor fixes
 * both: a ClassLoader gives 15, a Map gives 14, a ByteBuffer gives 7, and a Context stores its
 * "IdPrefs" preferences under the given kind. onActionClick branches on kind, while the other
 * methods cast target to the one type they need. Calling a method on an instance whose target has
 * a different type therefore throws ClassCastException. getInstance shares one kind-0 instance.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.work.impl.model.WorkSpec
import com.google.android.material.behavior.SwipeDismissBehavior
import com.oscar.flix.R
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity
import kotlin.reflect.KClass
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.Provider
import java.security.Security
import java.util.Collections

// Shared callback implementation: [kind] selects the role of this instance, [target] holds the object it acts on.
class MultiDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : app.util.PremiumActionListener {

    /**
     * Keeps the private "IdPrefs" SharedPreferences as target.
     */
    constructor(
        context: Context,
        kind: Int
    ) : this(
        target = context.getSharedPreferences("IdPrefs", Context.MODE_PRIVATE),
        kind = kind
    )

    constructor(loader: ClassLoader) : this(loader, 15)

    constructor(map: Map<*, *>) : this(map, 14)

    /**
     * order() changes the caller's buffer in place and returns that same buffer, so the caller's
     * buffer also becomes big-endian.
     */
    constructor(buffer: ByteBuffer) : this(
        buffer.order(ByteOrder.BIG_ENDIAN),
        7
    )

    private fun placeholderZ() {}

    companion object {
        @JvmField
        var instance: MultiDispatcher? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MultiDispatcher {
            // The object is created only on the first call, from the application context. Later
            // calls return it and ignore their context argument.
            if (instance == null) {
                instance = MultiDispatcher(context.applicationContext, 0)
            }
            return instance!!
        }

    }

    /**
     * For example, b(40, "parsing") logs "[M3U] parsing (40%)" at verbose level.
     */
    fun b(progress: Int, message: String) {
        Log.v("UpdateEngine", "[M3U] $message ($progress%)")
    }

    fun loadConsumerClass(): Class<*> {
        // Needs a ClassLoader target (kind 15). loadClass throws ClassNotFoundException when the
        // class cannot be found.
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    override fun onActionClick() {
        // Kinds 10 and 12 refresh the visibility lists. Every other kind, including 0, 7, 14 and
        // 15, treats target as a VideoPlayerActivity.
        when (kind) {
            10 -> (target as ChannelVisibilityListFragment).refreshChannels()
            12 -> {
                val groupVisibilityListFragment = target as GroupVisibilityListFragment
                groupVisibilityListFragment.changesPending = true
                groupVisibilityListFragment.refreshGroups()
            }
            else -> {
                val videoPlayerActivity = target as VideoPlayerActivity
                // Any exception while reading the preferences leaves this false, which sends the
                // user to the login screen instead of a search.
                var connected = false
                try {
                    val prefs = videoPlayerActivity.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                    connected = prefs.getBoolean("open_subtitles_connected", false)
                } catch (_: Exception) {}

                if (connected) {
                    videoPlayerActivity.showSubtitleLoading(true)
                    Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.opensubtitles_searching), Toast.LENGTH_SHORT).show()
                    videoPlayerActivity.searchOpenSubtitles(videoPlayerActivity.currentMedia, true)
                } else {
                    Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.opensubtitles_connect_required), Toast.LENGTH_SHORT).show()
                    videoPlayerActivity.showOpenSubtitlesLogin()
                }
            }
        }
    }

    private fun placeholderA() {}

    private fun placeholderB() {}

    fun h(message: String, success: Boolean) {
        Log.i("UpdateEngine", "[M3U] Contenu synchronisé: success=$success, message=$message")
    }

    fun getTitleForIndex(position: Int): List<String> {
        val adapter = target as EntityList
        // For a list of 3 items, position 3 or -1 returns an empty list without touching items.
        return if (position < 0 || position >= adapter.items.size) {
            Collections.emptyList()
        } else {
            val s: String? = when (val item = adapter.items[position]) {
                is FilmEntity -> item.title
                is SerieEntity -> item.title
                else -> null
            }
            // A null or empty title, or an item that is neither film nor serie, yields an empty
            // list. Otherwise the list holds exactly one title.
            if (!s.isNullOrEmpty()) {
                Collections.singletonList(s)
            } else {
                Collections.emptyList()
            }
        }
    }

    fun hideKeyboard() {
        // The nullable cast makes a null target a no-op, but a non-View target throws. The window
        // token tells the input method which window's keyboard to hide.
        val view = target as View?
        if (view != null) {
            (view.context.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
