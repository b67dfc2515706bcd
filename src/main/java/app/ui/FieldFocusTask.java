package app.ui;

import com.albevo.wave_iptv.IdFragment;

/** Kind 1: IdFragment's password field takes the focus, the cursor at its end. */
public final class FieldFocusTask implements Runnable {
    public final IdFragment fragment;
    public final int kind;

    public FieldFocusTask(IdFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (fragment.passwordEditText != null && fragment.passwordEditText.requestFocus()) {
            fragment.passwordEditText.setSelection(fragment.passwordEditText.length());
        }
    }
}
