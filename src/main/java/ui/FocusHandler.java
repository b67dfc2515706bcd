package ui;

import android.view.View;
import android.widget.EditText;

import com.albevo.wave_iptv.IdFragment;

/**
 * Focus listener of IdFragment. Kind 1 serves the server URL field: when it loses focus, a typed
 * address without a scheme gets "http://". Kind 0 serves the other fields and the Load button and
 * only marks the focused view as selected.
 */
public final class FocusHandler implements View.OnFocusChangeListener {
    public final IdFragment fragment;
    public final int kind;

    public FocusHandler(IdFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (kind != 1) {
            view.setSelected(hasFocus);
            return;
        }
        EditText urlInput = fragment.urlEditText;
        if (!hasFocus && urlInput != null) {
            String trimmed = urlInput.getText().toString().trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                urlInput.setText("http://" + trimmed);
            }
        }
    }
}
