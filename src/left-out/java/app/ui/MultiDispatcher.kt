// Library cases taken out of app/ui/MultiDispatcher.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 40-54 ---
) : androidx.leanback.widget.l_2,
    androidx.leanback.widget.g0_2,
    androidx.leanback.widget.u1_2,
    androidx.leanback.widget.w1_2,
    e5.m_2,
    w0.n_2,
    nb.s_2,
    ib.b_2,
    o.y0_2,
    n.i_2,
    i9.l_2,
    v7.a_2,
    n2.c_2,
    n.w_2,
    r5.a_2 {
// --- first commit, lines 64-108 ---
        target = if (kind == 6) {
            com.google.crypto.tink.internal.s_2(context)
        } else {
            context.getSharedPreferences("IdPrefs", Context.MODE_PRIVATE)
        },
        kind = kind
    )

    constructor(kind: Int) : this(
        target = when (kind) {
            25 -> {
                // Asynchronous main-thread Handler; falls back to a plain one when the hidden constructor is unavailable
                val mainLooper = Looper.getMainLooper()
                // API 28 and later go through k0.b_2.b; older releases reach the hidden
                // three-argument Handler constructor by reflection, passing true for async.
                if (Build.VERSION.SDK_INT >= 28) {
                    k0.b_2.b(mainLooper)
                } else {
                    try {
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType
                        ).newInstance(mainLooper, null, true)
                    } catch (e: InvocationTargetException) {
                        // Unwrap the constructor's own failure so RuntimeExceptions and Errors
                        // surface unchanged; only a checked cause gets wrapped.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    } catch (e: ReflectiveOperationException) {
                        // Any other reflective failure, such as the constructor not existing,
                        // degrades to an ordinary synchronous Handler instead of failing.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    }
                }
            }
            else -> b5.q_2(500L)
        },
// --- first commit, lines 115-131 ---

    /**
     * Kind 27: the controller list read by hasUnmetConstraints. Its order fixes the order of names
     * in the log line.
     */
    constructor(trackers: v3.j) : this(
        target = listOf<u3.d_2>(
            u3.a_2(trackers.a),
            u3.a_2(trackers.b, 0.toByte()),
            u3.a_2(trackers.d, '\u0000'),
            u3.a_2(trackers.c, 2),
            u3.a_2(trackers.c, 3),
            u3.f_2(trackers.c),
            u3.e_2(trackers.c)
        ),
        kind = 27
    )
// --- first commit, lines 142-203 ---
    override fun a(menu: n.k_2, closeAll: Boolean) {
        if (menu is n.d0) {
            menu.z.k().c(false)
        }
        ((target as o.k_2).e)?.a(menu, closeAll)
    }

    override fun create(): Any {
        val source = target as ac.n_2
        return x4.h_2(source.d as q5.g_2, source.b as ge.p0_2)
    }

    /**
     * Skips at most what remains, e.g. remaining 10 and count 25 moves 10 and returns 10.
     */
    override fun e(count: Long): Long {
        val buffer = target as ByteBuffer
        val skipped = minOf(buffer.remaining().toLong(), count).toInt()
        buffer.position(buffer.position() + skipped)
        return skipped.toLong()
    }

    /**
     * The presenter's own root menu c is never handled here. For any other menu, B is recorded
     * before forwarding, and the result is false when no callback is set.
     */
    override fun g(menu: n.k_2): Boolean {
        val presenter = target as o.k_2
        if (menu === presenter.c) return false
        presenter.B = (menu as n.d0).A.a
        return (presenter.e)?.g(menu) ?: false
    }

    override fun q(): Short {
        val buffer = target as ByteBuffer
        // Reading past the end throws e5.l_2 rather than ByteBuffer's BufferUnderflowException.
        if (buffer.remaining() < 1) throw e5.l_2()
        // Masking keeps the byte unsigned, e.g. 0xFF becomes 255, not -1.
        return (buffer.get().toInt() and 0xFF).toShort()
    }

    /**
     * A controller counts only when both b(workSpec) and c(...) hold. The result is true only when
     * none count; matching ones are logged first.
     */
    fun hasUnmetConstraints(workSpec: WorkSpec): Boolean {
        @Suppress("UNCHECKED_CAST")
        val controllers = target as List<u3.d_2>
        val filterTo = mutableListOf<u3.d_2>()
        for (element in controllers) {
            if (element.b(workSpec) && element.c(element.a.a())) {
                filterTo.add(element)
            }
        }
        if (filterTo.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val describe = t3.f_2.a as (u3.d_2) -> CharSequence
            o3.r_2.d().a(t3.i_2.a, "Work ${workSpec.a} constrained by ${filterTo.joinToString(transform = describe)}")
        }
        return filterTo.isEmpty()
    }

// --- first commit, lines 205-240 ---

    /**
     * Codes without a name, such as 9, log an empty string. For codes 6 to 8, data must be a
     * Throwable or null, or the cast throws. The result code is always set last.
     */
    override fun f(code: Int, data: Serializable?) {
        val name = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", name, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", name)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    override fun u(length: Int, buffer: ByteArray): Int {
        val source = target as ByteBuffer
        val min = minOf(length, source.remaining())
        // Returns -1 when nothing can be copied, including when length is 0. Data always lands at
        // index 0 of buffer.
        if (min == 0) return -1
        source.get(buffer, 0, min)
        return min
    }
// --- first commit, lines 257-264 ---
        @JvmStatic
        fun fromKeyBytes(keyBytes: ByteArray, access: v8.o_2?): MultiDispatcher {
            // A null access object is rejected before the key bytes are touched.
            if (access == null) {
                throw NullPointerException("SecretKeyAccess required")
            }
            return MultiDispatcher(j9.a_2.a(keyBytes), 20)
        }
// --- first commit, lines 267-293 ---
    override fun n(algorithm: String): Any {
        val providerNames = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        val providers = mutableListOf<Provider>()
        // Providers are tried in this fixed order, and names not installed are skipped. The first
        // one that succeeds wins.
        for (i in 0..2) {
            val provider = Security.getProvider(providerNames[i])
            if (provider != null) {
                providers.add(provider)
            }
        }
        var firstError: Exception? = null
        for (provider in providers) {
            try {
                return (target as i9.n_2).a(algorithm, provider)
            } catch (e: Exception) {
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        // The cause is the first failure, not the last. It is null when none of the three
        // providers is installed.
        throw GeneralSecurityException("No good Provider found.", firstError)
    }

    override fun b(progress: Int, message: String) {
// --- first commit, lines 295-310 ---
    }

    override fun c(): Boolean {
        // A null or non-Boolean supplier value throws here.
        return (target as FlagSupplier).get() as Boolean
    }

    // Reads an unsigned big-endian 16-bit value.
    override fun j(): Int {
        // Kotlin evaluates the left operand first, so the first byte becomes the high byte, e.g.
        // 0x12 then 0x34 gives 0x1234 = 4660.
        return (q().toInt() shl 8) or q().toInt()
    }

    override fun l() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
// --- first commit, lines 317-352 ---
    override fun d(view: View): Boolean {
        when (kind) {
            // Moves the view one full width off-screen, then hides it and notifies b. The sign
            // comes from e and layout direction: with width 300, e = 0 and LTR it moves +300, with
            // e = 1 and LTR it moves -300.
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val swipeDismissBehavior = target as SwipeDismissBehavior<View>
                if (!swipeDismissBehavior.w(view)) return false
                val isLayoutRtl = view.layoutDirection == 1
                val i = swipeDismissBehavior.e
                val offset = if (i != 0) {
                    if (isLayoutRtl || i != 1) view.width else -view.width
                } else {
                    if (isLayoutRtl) -view.width else view.width
                }
                view.offsetLeftAndRight(offset)
                view.alpha = 0.0f
                swipeDismissBehavior.b?.let { (it as nb.l0).j(view) }
                return true
            }
            else -> {
                val drawerLayout = target as DrawerLayout
                // Closes the drawer only when p(view) holds and its j state is not 2; otherwise
                // the event is left unhandled.
                return if (DrawerLayout.p(view) && drawerLayout.j(view) != 2) {
                    drawerLayout.c(view, true)
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun o() {
// --- first commit, lines 382-425 ---
    /**
     * Directions are View focus constants: 33 up, 130 down, 17 left, 66 right. For RTL layouts,
     * left and right swap.
     */
    override fun p(direction: Int, view: View): View? {
        val browseFragment = target as BrowseSupportFragment
        val topView = browseFragment.c
        if (topView != null && view != topView && direction == 33) return topView
        if (topView != null && topView.hasFocus() && direction == 130) {
            return if (browseFragment.O && browseFragment.N) (browseFragment.G.b) else browseFragment.F.view
        }
        val isLayoutRtl = view.layoutDirection == 1
        val startDirection = if (isLayoutRtl) 66 else 17
        val endDirection = if (isLayoutRtl) 17 else 66
        return if (!browseFragment.O || direction != startDirection) {
            if (direction == endDirection) {
                // While the rows list is scrolling, or E.c() reports true, focus stays on the
                // current view.
                if (browseFragment.G.b.scrollState != 0 || browseFragment.E.c()) return view
                val fragment = browseFragment.F
                fragment?.view?.let { return it }
                return view
            }
            if (direction == 130 && browseFragment.N) return view
            null
        } else {
            // E.c() is only called when the rows list is idle. Focus stays where it is either way.
            if (browseFragment.G.b.scrollState == 0) {
                browseFragment.E.c()
            }
            view
        }
    }

    override fun i() {
        val guidedStepSupportFragment = target as GuidedStepSupportFragment
        guidedStepSupportFragment.c!!
        throw NullPointerException()
    }

    override fun k(menu: n.k_2, item: MenuItem): Boolean {
        return false
    }

// --- first commit, lines 430-447 ---
    /**
     * With the support action bar present the panel is reported closed. Otherwise it opens only if
     * onPreparePanel accepts it.
     */
    override fun r(menu: n.k_2) {
        val delegate = target as i.h0_2
        val supportActionBar = delegate.a.a.q()
        val callback = delegate.b
        if (supportActionBar) {
            callback.onPanelClosed(108, menu)
        } else if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    override fun m() {}

    override fun h(message: String, success: Boolean) {
// --- first commit, lines 449-494 ---
    }

    // Focuses the view (or whatever already holds focus in its window) and posts a follow-up once it has window focus.
    fun focusView() {
        val b = target as View?
        if (b != null) {
            var currentFocus: View?
            if (!b.isInEditMode && !b.onCheckIsTextEditor()) {
                currentFocus = b.rootView.findFocus()
            } else {
                b.requestFocus()
                currentFocus = b
            }
            if (currentFocus == null) {
                currentFocus = b.rootView.findViewById<View>(android.R.id.content)
            }
            // The post is skipped unless the window has focus.
            if (currentFocus != null && currentFocus.hasWindowFocus()) {
                currentFocus.post(db.c_2(currentFocus, 13))
            }
        }
    }

    fun registerWindowLayoutListener(obj: Any, clazz: KClass<*>, activity: Activity, consumer: k3.b_2): h3.d_2 {
        // Consumer is loaded through target's loader, and the proxy is built with that same
        // loader, so both see the same interface.
        val consumerClass = loadConsumerClass()
        val addWindowLayoutInfoListenerMethod = obj.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            consumerClass
        )
        val h = h3.c_2(clazz, consumer)
        val proxyInstance = Proxy.newProxyInstance(
            target as ClassLoader,
            arrayOf(consumerClass),
            h
        )
        addWindowLayoutInfoListenerMethod.invoke(obj, *arrayOf(activity, proxyInstance))
        val removeWindowLayoutInfoListenerMethod = obj.javaClass.getMethod(
            "removeWindowLayoutInfoListener",
            consumerClass
        )
        // Removal has to pass the identical proxy instance that was added, so it is stored with
        // the remove method.
        return h3.d_2(removeWindowLayoutInfoListenerMethod, obj, proxyInstance)
