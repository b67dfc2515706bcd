/*
 * Show listener that finishes setting up a dialog once it is on screen, with kind choosing the
 * work. Kinds 0 and 1 focus the optional text field, ask the input method to show the keyboard,
 * and give the positive button a DialogButtonClickListener. Every other kind posts a runnable to
 * the RecyclerView when the item list is non-empty. target, view and extra hold different types
 * per kind, so onShow casts them to match.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.firestore.local.t_2
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.GroupListFragment
import androidx.appcompat.app.AlertDialog as AppDialog
import java.util.ArrayList

/**
 * Dialog show listener; [kind] selects the action: 0 channel visibility edit,
 * 1 group list edit, anything else scrolls a list once the dialog is shown.
 */
class DialogShowAction private constructor(
    val kind: Int,
    val target: Any?,
    val view: View?,
    val index: Int,
    val extra: Any?,
) : DialogInterface.OnShowListener {
    /**
     * Always kind 2: items go into target, the RecyclerView into view and the layout manager into
     * extra, where onShow's default branch reads them back.
     */
    constructor(
        index: Int,
        layoutManager: LinearLayoutManager,
        recyclerView: RecyclerView?,
        items: ArrayList<*>,
    ) : this(
        2,
        items,
        recyclerView,
        index,
        layoutManager,
    )

    /**
     * The caller picks kind, and the fragment must match it: a ChannelVisibilityListFragment for
     * 0, a GroupListFragment for 1.
     */
    constructor(
        fragment: Fragment,
        text: TextInputEditText?,
        extra: Any?,
        index: Int,
        kind: Int,
    ) : this(
        kind,
        fragment,
        text,
        index,
        extra,
    )

    override fun onShow(di: DialogInterface) {
        when (this.kind) {
            0 -> {
                val fragment = target as ChannelVisibilityListFragment
                val dialog = di as AppDialog
                val text = this.view as TextInputEditText?
                if (text != null) {
                    // Focus goes to the field before showSoftInput, which gets flag 1
                    // (SHOW_IMPLICIT); a null manager only skips the keyboard.
                    text.requestFocus()
                    val requireContext = fragment.requireContext()
                    val imm =
                        requireContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(text, 1)
                }
                // The button exists only once the dialog is shown, hence the lookup here; -1 is
                // DialogInterface.BUTTON_POSITIVE. A plain click listener on it bypasses the
                // dialog's automatic dismiss, so the dialog stays open unless
                // DialogButtonClickListener closes it.
                val button = dialog.getButton(-1)
                val item = extra as ChannelVisibilityItem?
                button.setOnClickListener(
                    DialogButtonClickListener(
                        fragment,
                        text,
                        dialog,
                        item,
                        index,
                        0,
                    ),
                )
            }

            1 -> {
                val fragment = target as GroupListFragment
                val dialog = di as AppDialog
                val text = this.view as TextInputEditText?
                if (text != null) {
                    text.requestFocus()
                    val requireContext = fragment.requireContext()
                    val imm =
                        requireContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.let { mgr ->
                        text.requestFocus()
                        mgr.showSoftInput(text, 1)
                    }
                }
                val button = dialog.getButton(-1)
                // This variant passes its extra as a String and gives the button listener kind 2,
                // where kind 0 passes a ChannelVisibilityItem with kind 0.
                val value = extra as String?
                button.setOnClickListener(
                    DialogButtonClickListener(
                        fragment,
                        text,
                        dialog,
                        value,
                        index,
                        2,
                    ),
                )
            }

            else -> {
                val items = target as ArrayList<*>
                val layoutManager = extra as LinearLayoutManager
                // An empty list posts nothing; post defers the runnable to the view's UI-thread
                // queue instead of running it inside onShow.
                if (items.isNotEmpty()) {
                    val recyclerView = this.view as RecyclerView
                    recyclerView.post(t_2(index, layoutManager, recyclerView, items))
                }
            }
        }
    }
}
