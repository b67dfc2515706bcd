// Library cases taken out of app/ui/FlowCollectorAdapter.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 34-79 ---

            1 -> {
                // Only i1.c_2 passes its b downstream. i1.b1_2 rethrows its b, i1.y0_2 and i1.l1_2
                // raise IllegalStateException, and anything else raises
                // NoWhenBranchMatchedException.
                val state = value as i1.k1_2<*>
                if (state is i1.b1_2) {
                    throw state.b
                }
                if (state !is i1.c_2) {
                    if (state is i1.y0_2 || state is i1.l1_2) {
                        throw IllegalStateException(
                            "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                        )
                    }
                    throw NoWhenBranchMatchedException()
                }
                (target as FlowCollector<Any?>).emit(state.b)
                return
            }

            2 -> {
                val store = target as i1.o0_2
                // The emitted value is not read. This branch acts only when store.h.q() is not
                // i1.y0_2.
                if (store.h.q() !is i1.y0_2) {
                    i1.o0_2.e(store, true)
                }
                return
            }

            else -> {
                val feature = value as i3.c_2
                val listener = (target as t2.d_2).d
                // Nothing happens while d is null. Otherwise the pane takes the new feature and
                // relays out through a 300 ms transition on a (0.2, 0, 0, 1) curve.
                if (listener != null) {
                    val pane = (listener as r1.h_2).b as SlidingPaneLayout
                    pane.y = feature
                    val transition: b3.r_2 = b3.f_2()
                    transition.c = 300L
                    transition.d = PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f)
                    b3.v_2.a(pane, transition)
                    pane.requestLayout()
                }
                return
// --- moved by finisher: the rest of the file (nothing creates this class; see left-out.txt) ---
package app.ui

import androidx.lifecycle.lifecycleScope
import com.albevo.wave_iptv.EpgFragment
import jb.ViewStateReady
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// One collector type serving several flows; kind selects the behaviour for the given target.
internal class FlowCollectorAdapter(
    private val target: Any,
    private val kind: Int
) : FlowCollector<Any?> {

    /**
     * kind is fixed for each instance. Each branch casts target to the type that kind expects, so
     * a wrong pairing fails with ClassCastException on the first emit.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // Any other value is ignored. A ready state refreshes the counts and launches the
                // label task in the view lifecycle scope, so that task ends with the view.
                if (value is ViewStateReady) {
                    val fragment = target as EpgFragment
                    fragment.refreshGroupCountsSmoothly()
                    fragment.viewLifecycleOwner.lifecycleScope.launch(block = RefreshLabelTask(fragment))
                }
                return
            }
        }
    }
}
