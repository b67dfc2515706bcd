/*
 * Puts focus on IdFragment's server URL field from a posted runnable and asks for the soft
 * keyboard.
 */
package ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.albevo.wave_iptv.IdFragment;

/** Posted by IdFragment.requestUrlFocus: focuses the server URL field and shows the keyboard. */
public final class RequestUrlFocusTask implements Runnable {
    public final IdFragment fragment;
    public final int kind;

    public RequestUrlFocusTask(IdFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The posted task may run after the fragment's view is gone or the fragment is detached;
        // both cases stop here, and requireContext would throw on a detached fragment.
        if (fragment.urlEditText == null || !fragment.isAdded()) {
            return;
        }
        // The keyboard is requested only when the field actually took focus.
        if (fragment.urlEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(fragment.urlEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
}
