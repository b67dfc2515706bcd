// Library cases taken out of app/listener/ListenerAdapter.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 15-22 ---
import androidx.leanback.app.h_2
import androidx.leanback.widget.b0_2
import androidx.leanback.widget.g_2
import androidx.leanback.widget.k_2
import androidx.leanback.widget.p2_2
import androidx.leanback.widget.q_2
import androidx.leanback.widget.u0_2
import androidx.leanback.widget.x_2
// --- first commit, lines 36-38 ---
import e5.m_2
import app.epg.f_2
import i.z_2
// --- first commit, lines 54-65 ---
import app.listener.b_2
import app.listener.c_2
import app.listener.d_2
import n.w_2
import app.util.s_2
import app.widget.i2_2
import app.widget.o0_2
import app.widget.w1_2
import v0.t1_2
import v0.u_2
import w.j
import w0.n_2
// --- first commit, lines 69-82 ---
    k_2,
    g_2,
    v4.c_2,
    l_2,
    m_2,
    n_2,
    s_2,
    i2_2,
    f_2,
    u_2,
    jb.b_2,
    w_2,
    i7.b_2,
    w1_2,
// --- first commit, lines 111-377 ---
    /**
     * Index is in the layout's own space, offset by u from adapter positions. Removed items are
     * not attached, but they are still returned in outItem[0].
     */
    fun attachAndLayoutItem(index: Int, append: Boolean, outItem: Array<Any?>, disappearing: Boolean): Int {
        val layoutManager = target as b0_2
        val adapterIndex = index - layoutManager.u
        val view = layoutManager.y.d(adapterIndex)
        val layoutParams = view.getLayoutParams() as x_2
        val viewHolder = layoutManager.q.N(view)
        var focusedView: View? = null
        var facet: Any? = null
        if (viewHolder is q_2) {
            facet = viewHolder.a()
        }
        if (facet == null) {
            val facetProviders = layoutManager.c0
            if (facetProviders != null) {
                val itemViewType = viewHolder.getItemViewType()
                val provider = facetProviders.f.get(itemViewType) as q_2?
                if (provider != null) {
                    facet = provider.a()
                }
            }
        }
        layoutParams.l = facet as u0_2?

        if (!layoutParams.a.isRemoved()) {
            if (disappearing) {
                if (append) layoutManager.b(-1, view, true)
                else layoutManager.b(0, view, true)
            } else {
                if (append) layoutManager.b(-1, view, false)
                else layoutManager.b(0, view, false)
            }

            val childVisibility = layoutManager.H
            if (childVisibility != -1) {
                view.setVisibility(childVisibility)
            }

            val pendingMove = layoutManager.F
            if (pendingMove != null && !pendingMove.s) {
                val pendingMoves = pendingMove.t
                if (pendingMoves != 0) {
                    val moveLayout = pendingMove.u
                    // Walk through the laid-out children to consume the pending focus moves
                    run search@{
                        var position: Int
                        var step = 0
                        if (pendingMoves <= 0) {
                            position = moveLayout.C
                            var backStep = moveLayout.S
                            while (true) {
                                position -= backStep
                                if (pendingMove.t == 0) return@search
                                val candidate = pendingMove.b.q.s(position) ?: return@search
                                if ((candidate.getVisibility() == 0) && (!moveLayout.R() || candidate.hasFocusable())) {
                                    moveLayout.C = position
                                    moveLayout.D = 0
                                    if (pendingMove.t > 0) {
                                        pendingMove.t--
                                    } else {
                                        pendingMove.t++
                                    }
                                    focusedView = candidate
                                }
                                if (pendingMove.t > 0) {
                                    step = moveLayout.S
                                    break
                                }
                                backStep = moveLayout.S
                            }
                        } else {
                            position = moveLayout.C
                            step = moveLayout.S
                        }
                        while (true) {
                            position += step
                            while (true) {
                                if (pendingMove.t == 0) return@search
                                val candidate = pendingMove.b.q.s(position) ?: return@search
                                if ((candidate.getVisibility() == 0) && (!moveLayout.R() || candidate.hasFocusable())) {
                                    moveLayout.C = position
                                    moveLayout.D = 0
                                    if (pendingMove.t > 0) {
                                        pendingMove.t--
                                    } else {
                                        pendingMove.t++
                                    }
                                    focusedView = candidate
                                }
                                if (pendingMove.t > 0) {
                                    step = moveLayout.S
                                    break
                                }
                                position -= moveLayout.S
                            }
                        }
                    }
                    val newFocus = focusedView
                    if (newFocus != null && moveLayout.R()) {
                        // Bit 32 of z is set only for the duration of requestFocus and cleared
                        // straight after.
                        moveLayout.z = moveLayout.z or 32
                        newFocus.requestFocus()
                        moveLayout.z = moveLayout.z and (32.inv())
                    }
                }
            }

            val subPosition = b0_2.g1(view, view.findFocus())
            val flags = layoutManager.z
            // When the low two bits of z equal 1, the path also depends on bits 4 and 16. With bit
            // 16 set, the first focusable item at or after C becomes the selection and the bit is
            // cleared.
            if ((flags and 3) != 1) {
                if (index == layoutManager.C && subPosition == layoutManager.D && layoutManager.F == null) {
                    layoutManager.V0()
                }
            } else if ((flags and 4) == 0) {
                if ((flags and 16) == 0 && index == layoutManager.C && subPosition == layoutManager.D) {
                    layoutManager.V0()
                } else if ((flags and 16) != 0 && index >= layoutManager.C && view.hasFocusable()) {
                    layoutManager.C = index
                    layoutManager.D = subPosition
                    layoutManager.z = layoutManager.z and (16.inv())
                    layoutManager.V0()
                }
            }
            layoutManager.m1(view)
        }
        outItem[0] = view
        // The returned size is taken along the axis given by orientation r.
        return if (layoutManager.r == 0) b0_2.Z0(view) else b0_2.Y0(view)
    }

    /**
     * Zip is chosen by content type or by a ".lottie" path with the query string dropped, so
     * "x/a.lottie?v=2" counts. A null content type is treated as JSON. With a cacheKey, the stream
     * is first written to a cache file and parsed from that file; without one, it is parsed
     * directly and nothing is cached.
     */
    @Throws(IOException::class)
    fun fetchLottieComposition(context: Context?, url: String, stream: InputStream, contentType: String?, cacheKey: String?): c4.b0_2 {
        val mime = contentType ?: "application/json"
        val fileType: c_2
        val result: c4.b0_2
        val networkCache = target as d_2
        if (mime.contains("application/zip") || mime.contains("application/x-zip") || mime.contains("application/x-zip-compressed") || url.split("?")[0].endsWith(".lottie")) {
            o4.b_2.a()
            fileType = c_2.ZIP
            if (cacheKey != null) {
                val file = networkCache.u(url, stream, fileType)
                result = c4.o_2.f(context, ZipInputStream(FileInputStream(file)), url)
            } else {
                result = c4.o_2.f(context, ZipInputStream(stream), null)
            }
        } else {
            o4.b_2.a()
            fileType = c_2.JSON
            if (cacheKey != null) {
                val file = networkCache.u(url, stream, fileType)
                result = c4.o_2.c(FileInputStream(file.getAbsolutePath()), url)
            } else {
                result = c4.o_2.c(stream, null)
            }
        }

        // The temp cache file is promoted only after a successful parse, by stripping ".temp" from
        // its path. A failed rename is only logged and the parsed result is still returned.
        if (cacheKey != null && result.a != null) {
            val fileName = d_2.a(url, fileType, true)
            val tempFile = File(networkCache.j(), fileName)
            val finalPath = tempFile.getAbsolutePath().replace(".temp", "")
            val finalFile = File(finalPath)
            val renamed = tempFile.renameTo(finalFile)
            finalFile.toString()
            o4.b_2.a()
            if (!renamed) {
                o4.b_2.b("Unable to rename cache file " + tempFile.getAbsolutePath() + " to " + finalFile.getAbsolutePath() + ".")
            }
        }
        return result
    }

    @Synchronized
    fun findEncoderFor(resourceClass: Class<*>): v4.n_2? {
        val entries = target as ArrayList<*>
        val size = entries.size
        for (index in 0 until size) {
            val entry = entries.get(index) as l5.d_2
            if (entry.a.isAssignableFrom(resourceClass)) {
                return entry.b
            }
        }
        return null
    }

    fun getItemCount(): Int {
        val layoutManager = target as b0_2
        // Adds the same offset u that the item methods subtract, so counts and indexes share one
        // space.
        return layoutManager.t.b() + layoutManager.u
    }

    fun getItemStart(index: Int): Int {
        val layoutManager = target as b0_2
        val view = layoutManager.s(index - layoutManager.u)
        // Which edge is measured depends on bit 262144 of z.
        return if ((layoutManager.z and 262144) != 0) layoutManager.s.b(view) else layoutManager.s.e(view)
    }

    fun getItemLength(index: Int): Int {
        val layoutManager = target as b0_2
        val view = layoutManager.s(index - layoutManager.u)
        // bounds is one Rect shared on b0_2 and overwritten by each call, so only its size is read
        // before returning.
        val bounds = b0_2.f0
        layoutManager.B(bounds, view)
        return if (layoutManager.r == 0) bounds.width() else bounds.height()
    }

    fun removeItemAt(index: Int) {
        val layoutManager = target as b0_2
        val view = layoutManager.s(index - layoutManager.u)
        if ((layoutManager.z and 3) == 1) {
            layoutManager.F0(layoutManager.y, layoutManager.a_3.j(view), view)
        } else {
            layoutManager.z0(view, layoutManager.y)
        }
    }

    override fun a(menu: n.k_2, allMenusAreClosing: Boolean) {
        (this.target as z_2).s(menu)
    }

    override fun b(positionStart: Int, itemCount: Int) {}

    @Suppress("UNCHECKED_CAST")
    override fun c(call: ge.c_2, response: ge.p0_2) {
        when (this.kind) {
            16 -> {
                val succeeded = (response.b as kd.i0_2).d()
                val future = this.target as CompletableFuture<Any?>
                if (succeeded) {
                    future.complete(response.c)
                } else {
                    future.completeExceptionally(ge.m_2(response))
                }
            }
            else -> {
                (this.target as ad.m_2<Any?>).resumeWith(Result.success(response))
            }
        }
    }

    override fun d(view: View): Boolean {
        // Moves one page back only when pager.u is set. Always reports the event as handled. On
        // page 0 the target passed is -1.
        val previousItem = (view as ViewPager2).currentItem - 1
        val pager = (this.target as androidx.emoji2.text.u_2).e as ViewPager2
        if (pager.u) {
            pager.c(previousItem)
        }
        return true
    }
// --- first commit, lines 440-446 ---
    override fun g(menu: n.k_2): Boolean {
        val callback = (this.target as z_2).o_3.callback
        callback?.onMenuOpened(108, menu)
        return true
    }

    override fun h(direction: Int, previouslyFocusedRect: Rect?): Boolean {
// --- first commit, lines 448-468 ---
    }

    @Suppress("UNCHECKED_CAST")
    override fun i(call: ge.c_2, throwable: Throwable) {
        val obj = this.target
        when (this.kind) {
            16 -> {
                (obj as CompletableFuture<Any?>).completeExceptionally(throwable)
            }
            else -> {
                (obj as ad.m_2<Any?>).resumeWith(Result.failure(throwable))
            }
        }
    }

    @Throws(IOException::class)
    override fun j(): Int {
        // Reads a big-endian unsigned 16-bit value: the first byte becomes the high byte. Bytes
        // 0x12 then 0x34 give 0x1234 (4660). The left q() runs first, so the order is fixed. A
        // stream that ends early throws from q() rather than returning half a value.
        return (q().toInt() shl 8) or q().toInt()
// --- first commit, lines 502-565 ---
     * Focus moving to the video surface sets bit 64 of the grid's z and scrolls the grid by f1()
     * along its orientation. Focus returning to the root clears the bit. It then reselects C/D, or
     * calls E0 when nothing is selected.
     */
    override fun l(view: View) {
        val obj = this.target as DetailsSupportFragment
        if (view != obj.O.focusedChild) {
            if (view.id == R.id.details_fragment_root) {
                val rowsFragment = obj.Q
                val gridView = rowsFragment?.b
                if (gridView != null) {
                    val gridLayout = gridView.O0
                    val flags = gridLayout.z
                    if ((flags and 64) != 0) {
                        gridLayout.z = flags and (64.inv())
                        val selected = gridLayout.C
                        if (selected >= 0) {
                            gridLayout.w1(selected, gridLayout.D, true)
                        } else {
                            gridLayout.z = (gridLayout.z and (192.inv()))
                            gridLayout.E0()
                        }
                        val newFlags = gridLayout.z
                        if ((newFlags and 128) != 0) {
                            gridLayout.z = (newFlags and (128.inv()))
                            val recyclerView = gridLayout.q
                            // The bit-128 work waits until scrolling has stopped, using a one-off
                            // scroll listener.
                            if (recyclerView.getScrollState() == 0 && !gridLayout.U()) {
                                gridLayout.E0()
                            } else {
                                recyclerView.addOnScrollListener(h_2(gridLayout, 1))
                            }
                        }
                    }
                }
                obj.n(true)
            } else if (view.id != R.id.video_surface_container) {
                obj.n(true)
            } else {
                val rowsFragment = obj.Q
                val gridView = rowsFragment?.b
                if (gridView != null) {
                    val gridLayout = gridView.O0
                    val flags = gridLayout.z
                    if ((flags and 64) == 0) {
                        gridLayout.z = (flags or 64)
                        if (gridLayout.x() != 0) {
                            val orientation = gridLayout.r
                            val recyclerView = gridLayout.q
                            if (orientation == 1) {
                                recyclerView.s0(0, gridLayout.f1(), AccelerateDecelerateInterpolator(), false)
                            } else {
                                recyclerView.s0(gridLayout.f1(), 0, AccelerateDecelerateInterpolator(), false)
                            }
                        }
                    }
                }
                obj.n(false)
            }
        }
    }

    /**
// --- first commit, lines 759-968 ---
        return read.toShort()
    }

    override fun r(menu: n.k_2, item: n.m_2) {
        (this.target as n.e_2).f.removeCallbacksAndMessages(menu)
    }

    /**
     * Copies the stream to file through a pooled 64 KiB buffer. The buffer always goes back to the
     * pool in finally. The stream is closed twice on success, which has no effect the second time.
     * Returns false on IOException. The input stream is left open.
     */
    override fun s(data: Any, file: File, options: v4.k_2): Boolean {
        val inputStream = data as InputStream
        val arrayPool = this.target as y4.f_2
        val buffer = arrayPool.c(65536, ByteArray::class.java) as ByteArray
        var z = false
        var outputStream: OutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) break
                outputStream.write(buffer, 0, read)
            }
            outputStream.close()
            z = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", 3)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                }
            }
            arrayPool.g(buffer)
        }
        return z
    }

    @Throws(IOException::class)
    override fun u(byteCount: Int, buffer: ByteArray): Int {
        var total = 0
        var read = 0
        while (total < byteCount) {
            read = (this.target as InputStream).read(buffer, total, byteCount - total)
            if (read == -1) break
            total += read
        }
        if (total == 0 && read == -1) {
            throw e5.l_2()
        }
        return total
    }

    /**
     * All pending callbacks are dropped first. The new runnable uses menu as its token, so r() can
     * cancel it alone. A menu not found in k schedules nothing. For the last menu, nextInfo is
     * null.
     */
    override fun v(menu: n.k_2, item: n.m_2) {
        val popup = this.target as n.e_2
        val handler = popup.f
        handler.removeCallbacksAndMessages(null)
        val menuInfos = popup.k
        val size = menuInfos.size
        var menuIndex = 0
        while (true) {
            if (menuIndex >= size) {
                menuIndex = -1
                break
            }
            if (menu === (menuInfos.get(menuIndex) as n.d_2).b) {
                break
            }
            menuIndex++
        }
        if (menuIndex == -1) {
            return
        }
        menuIndex++
        val nextInfo = if (menuIndex < menuInfos.size) menuInfos.get(menuIndex) as n.d_2 else null
        val runnable = f2.h_2(1, this, nextInfo, item, menu)
        val uptime = SystemClock.uptimeMillis() + 200L
        popup.f.postAtTime(runnable, menu, uptime)
    }

    override fun w(state: Int) {}

    /**
     * Copies the three inset values into m, n and o, then calls e(). The insets are returned
     * unconsumed.
     */
    override fun x(view: View, insets: t1_2): t1_2 {
        val left = insets.a()
        val obj = this.target as h8.f_2
        obj.m = left
        obj.n = insets.b()
        obj.o = insets.c()
        obj.e()
        return insets
    }

    /**
     * Edges of Int.MIN_VALUE or Int.MAX_VALUE mean "no edge yet" and are replaced from axis W.d.
     * U.c decides the direction the item extends. With edge 100 and length 40, the item spans
     * 100..140 forward or 60..100 backward.
     */
    fun addItem(item: Any, index: Int, length: Int, rowIndex: Int, edge: Int) {
        val view = item as View
        val layoutManager = target as b0_2
        var resolvedEdge = edge
        if (resolvedEdge == Int.MIN_VALUE || resolvedEdge == Int.MAX_VALUE) {
            if (!layoutManager.U.c) {
                resolvedEdge = (layoutManager.W.d as p2_2).j
            } else {
                val axis = layoutManager.W.d as p2_2
                resolvedEdge = axis.i - axis.k
            }
        }
        val end: Int
        val start: Int
        if (!layoutManager.U.c) {
            end = length + resolvedEdge
            start = resolvedEdge
        } else {
            start = resolvedEdge - length
            end = resolvedEdge
        }
        val rowStart = layoutManager.c1(rowIndex) + (layoutManager.W.e as p2_2).j - layoutManager.I
        val childStates = layoutManager.b0
        if ((childStates.d as j?) != null) {
            val key = Integer.toString(index)
            @Suppress("UNCHECKED_CAST")
            val savedState = (childStates.d as j).remove(key) as SparseArray<Parcelable>?
            if (savedState != null) {
                view.restoreHierarchyState(savedState)
            }
        }
        (this.target as b0_2).k1(view, rowIndex, start, end, rowStart)
        if (!layoutManager.t.g) {
            layoutManager.G1()
        }
        if ((layoutManager.z and 3) != 1) {
            val pendingMove = layoutManager.F
            if (pendingMove != null) {
                val staggered = pendingMove.s
                val moveLayout = pendingMove.u
                if (staggered) {
                    val pendingMoves = pendingMove.t
                    if (pendingMoves != 0) {
                        pendingMove.t = moveLayout.q1(pendingMoves, true)
                    }
                }
                val pendingMoves = pendingMove.t
                if (pendingMoves == 0 || pendingMoves > 0 && moveLayout.i1() || pendingMove.t < 0 && moveLayout.h1()) {
                    pendingMove.a = moveLayout.C
                    pendingMove.l()
                }
            }
        }
        if (layoutManager.B != null) {
            val viewHolder = layoutManager.q.N(view)
            val selectedListener = layoutManager.B
            if (viewHolder != null) {
                viewHolder.getItemId()
            }
            val listener = selectedListener as d_2
            if (index == 0) {
                listener.b as VerticalGridSupportFragment
                throw NullPointerException()
            }
        }
    }

    /**
     * Kind 7 creates the instance through q_2.a without calling a constructor. Other kinds call
     * the no-arg constructor. An InvocationTargetException is unwrapped so the constructor's own
     * error is reported as the cause.
     */
    override fun z(): Any? {
        val obj = this.target
        return when (this.kind) {
            7 -> {
                val type = obj as Class<*>
                try {
                    com.google.gson.internal.q_2.a.a(type)
                } catch (e: Exception) {
                    throw RuntimeException("Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
                }
            }
            else -> {
                val constructor = obj as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + t9.c_2.b(constructor) + "' with no args", e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException("Failed to invoke constructor '" + t9.c_2.b(constructor) + "' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    val accessFilter = t9.c_2.a
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
        }
    }
}
