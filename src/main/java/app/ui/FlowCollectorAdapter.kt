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
