/*
 * Packs many small fragment actions into one function object whose integer kind selects the
 * action. Kinds 1, 8 and 10 close the static menu and pass a new instance with kind 0, 7 or 9,
 * which then focuses the channels menu item. Kinds 11 and 12, and any value without its own
 * branch, return the activity's ViewModel store, creation extras or provider factory. Every other
 * kind returns Unit.
 */
package app.ui

import android.view.View
import android.widget.Toast
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

class EpgFragmentCallback2(
    val kind: Int,
    val fragment: EpgFragment
) : () -> Any {

    override fun invoke(): Any {
        when (kind) {
            // channelsMenuItem may be null, in which case nothing is focused.
            0 -> fragment.channelsMenuItem?.requestFocus()
            1 -> {
                // Focus is requested from inside the closeStaticMenuThen callback, after the menu
                // has closed, rather than immediately.
                val callback = EpgFragmentCallback2(0, fragment)
                fragment.closeStaticMenuThen(callback)
            }
            2 -> fragment.channelsMenuItem?.requestFocus()
            3 -> {
                fragment.stopPreview()
            }
            // Shows a short toast built from the fragment's context, so requireContext throws if
            // the fragment is detached.
            4 -> Toast.makeText(
                fragment.requireContext(),
                fragment.getString(R.string.toast_group_locked_press_ok),
                android.widget.Toast.LENGTH_SHORT
            ).show()
            5 -> {
                fragment.channelsMenuItem?.requestFocus()
                // Also enables the fragment's hardware layer after the focus request.
                fragment.enableHardwareLayer()
            }
            6 -> {
                var menuItem: View? = fragment.channelsMenuItem
                if (menuItem == null) {
                    // Falls back to looking up menuChainesClickable in the fragment's view when
                    // the field is null; both may be null.
                    menuItem = fragment.view?.findViewById<View>(R.id.menuChainesClickable)
                }
                menuItem?.requestFocus()
            }
            7 -> fragment.channelsMenuItem?.requestFocus()
            8 -> {
                val callback = EpgFragmentCallback2(7, fragment)
                fragment.closeStaticMenuThen(callback)
            }
            9 -> fragment.channelsMenuItem?.requestFocus()
            10 -> {
                val callback = EpgFragmentCallback2(9, fragment)
                fragment.closeStaticMenuThen(callback)
            }
            // requireActivity throws when the fragment is not attached to an activity.
            11 -> return fragment.requireActivity().viewModelStore
            12 -> return fragment.requireActivity().defaultViewModelCreationExtras
            else -> return fragment.requireActivity().defaultViewModelProviderFactory
        }
        return Unit
    }
}
