// Library cases taken out of app/util/TaggedDelegate.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 36-39 ---
import crypto.EngineStrategy
import crypto.ProviderEngine
import delegate.CompatDelegate
import delegate.PanelState
// --- first commit, lines 50-56 ---
import menu.MenuCallback
import menu.MenuModel
import options.LoadOptions
import plugins.ErrorPlugins
import reactive.CompletionObserver
import resource.CachedResource
import transcoder.DrawableTranscoder
// --- first commit, lines 74-79 ---
) : androidx.leanback.app.x_2,
    androidx.leanback.widget.l_2,
    androidx.leanback.widget.e_2,
    androidx.leanback.widget.i0_2,
    com.google.gson.internal.l_2,
    TextQueryListener,
// --- first commit, lines 85-87 ---
    MenuCallback,
    EngineStrategy,
    DrawableTranscoder,
// --- first commit, lines 145-222 ---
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
// --- first commit, lines 227-240 ---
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
// --- first commit, lines 277-283 ---
    override fun adapt(call: ApiCall): Any {
        // The call is enqueued at once, and the future returns before the response arrives.
        val adapter = CallFuture(call)
        call.enqueue(ListenerAdapter(adapter, 16))
        return adapter
    }

// --- first commit, lines 304-312 ---
    override fun wrapResources(
        original: CachedResource?,
        spec: LoadOptions?,
    ): CachedResource? {
        // A null resource stays null rather than being wrapped.
        return if (original == null) null else LazyDrawableResource(target as Resources, original)
    }

    override fun onSidePanelRequested() {
// --- first commit, lines 326-350 ---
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
// --- first commit, lines 459-478 ---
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

// --- first commit, lines 505-509 ---
    /**
     * This always throws, with target as the message.
     */
    override fun z(): Any = throw com.google.gson.d_2(target as String)

