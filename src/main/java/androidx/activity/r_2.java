package androidx.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.albevo.wave_iptv.AddEditProfileActivity;

/**
 * App runnable the minifier put in this package (not part of androidx.activity): one class for
 * several screens, kind choosing the job. Kind 25: after AddEditProfileActivity focused a field,
 * show the keyboard for it.
 */
public final class r_2 implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public r_2(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 25: {
                AddEditProfileActivity activity = (AddEditProfileActivity) target;
                View view = (View) arg;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && view.hasFocus()) {
                    if (view instanceof android.widget.TextView) {
                        ((android.widget.TextView) view).setCursorVisible(true);
                    }
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    activity.keyboardVisible = true;
                }
                break;
            }
            default:
                break;
        }
    }
}
