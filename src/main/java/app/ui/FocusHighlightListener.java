/*
 * A focus listener whose type code chooses what happens when a view gains or loses focus: a scale
 * animation, a log line, nothing, or copying focus into the view's selected state. The scaling
 * cases return the view to a scale of 1.0 when it loses focus. Scaling does not change the
 * measured size, so a focused item grows and shrinks back without moving its neighbours.
 */
package app.ui;

import android.util.Log;
import android.view.View;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final int type;

    public FocusHighlightListener(int type) {
        this.type = type;
    }

    private void ignoreFocusChange(View v, boolean hasFocus) {}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (type) {
            case 4: {
                // Type 4 grows a little less than types 0 and 3, to 1.08, and shrinks back faster,
                // in 100 ms instead of 150 ms.
                if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                return;
            }
            // Types 3 and 0 behave the same: they scale to 1.1 in 150 ms on focus and back to 1.0
            // in 150 ms.
            case 3: {
                float scale = 1.1f;
                if (hasFocus) {
                    v.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                }
                return;
            }
            case 0: {
                if (hasFocus) {
                    float scale = 1.1f;
                    v.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                }
                return;
            }
            case 1:
                if (hasFocus) {
                    // Type 1 only logs when focus arrives; losing focus does nothing.
                    Log.w("DaySelectorAdapter", "Focus re\u00e7u sur day selector");
                }
                return;
            // Types 2, 5 and 7 ignore focus changes entirely.
            case 2:
                return;
            case 5:
                return;
            case 6:
                // Copying focus into the selected state lets drawables or colours keyed on
                // state_selected follow D-pad focus.
                v.setSelected(hasFocus);
                return;
            case 7:
                return;
            case 8:
                // Type 8 logs both gaining and losing focus, with the new state in the message.
                Log.d("ProfileSelectionAct", "RecyclerView (rvProfiles) Focus Changed: " + hasFocus);
                return;
            case 9: {
                // Types 9 to 28, like type 6 and the default branch, only set selected to the
                // focus state, so which of these codes is chosen makes no difference here.
                v.setSelected(hasFocus);
                return;
            }
            case 10: {
                v.setSelected(hasFocus);
                return;
            }
            case 11: {
                v.setSelected(hasFocus);
                return;
            }

            case 12: {
                v.setSelected(hasFocus);
                return;
            }
            case 13: {
                v.setSelected(hasFocus);
                return;
            }
            case 14: {
                v.setSelected(hasFocus);
                return;
            }
            case 15: {
                v.setSelected(hasFocus);
                return;
            }
            case 16: {
                v.setSelected(hasFocus);
                return;
            }
            case 17: {
                v.setSelected(hasFocus);
                return;
            }
            case 18: {
                v.setSelected(hasFocus);
                return;
            }
            case 19: {
                v.setSelected(hasFocus);
                return;
            }
            case 20: {
                v.setSelected(hasFocus);
                return;
            }
            case 21: {
                v.setSelected(hasFocus);
                return;
            }
            case 22: {
                v.setSelected(hasFocus);
                return;
            }
            case 23: {
                v.setSelected(hasFocus);
                return;
            }
            case 24: {
                v.setSelected(hasFocus);
                return;
            }
            case 25: {
                v.setSelected(hasFocus);
                return;
            }
            case 26: {
                v.setSelected(hasFocus);
                return;
            }
            case 27: {
                v.setSelected(hasFocus);
                return;
            }
            case 28: {
                v.setSelected(hasFocus);
                return;
            }
            default: {
                v.setSelected(hasFocus);
            }
        }
    }
}
