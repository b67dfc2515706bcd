/*
 * Focus listener that behaves differently by mode. Modes 0 and 1 both forward the change to the
 * activity's onTabFocusChange. Any other mode tints an ImageView with the accent colour while it
 * has focus and with white when it loses focus.
 */
package app.ui;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;

public final class FilmsFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final FilmsActivity activity;

    public FilmsFocusListener(FilmsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                FilmsActivity filmsActivity = this.activity;
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                filmsActivity.onTabFocusChange(view, hasFocus);
                break;
            case 1:
                FilmsActivity filmsActivity_clone = this.activity;
                DecelerateInterpolator interpolator1 = FilmsActivity.decelerateInterpolator;
                filmsActivity_clone.onTabFocusChange(view, hasFocus);
                break;
            default:
                FilmsActivity activity3 = this.activity;
                DecelerateInterpolator interpolator2 = FilmsActivity.decelerateInterpolator;
                activity3.getClass();
                // In this mode the view must be an ImageView, or the cast throws a
                // ClassCastException.
                ImageView iv = (ImageView) view;
                if (hasFocus) {
                    // ContextCompat.getColor resolves the resource to an ARGB int.
                    // setColorFilter(int) tints the whole image with that colour.
                    iv.setColorFilter(ContextCompat.getColor(activity3, R.color.accent_color));
                } else {
                    iv.setColorFilter(ContextCompat.getColor(activity3, android.R.color.white));
                }
                break;
        }
    }
}
