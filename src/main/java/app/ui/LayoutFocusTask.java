/*
 * Either focuses a layout when kind is 0 or hides it for any other kind, packaged as a Runnable so
 * it can be posted to run later.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.albevo.wave_iptv.VideoPlayerActivity;

// Requests focus on the layout (0) or hides it (other kinds)
public final class LayoutFocusTask implements Runnable {
    public final int kind;
    public final LinearLayout layout;

    public LayoutFocusTask(LinearLayout linearLayout, int i) {
        this.kind = i;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinearLayout linearLayout = this.layout;
        switch (kind) {
            case 0:
                if (linearLayout != null) {
                    linearLayout.requestFocus();
                    break;
                }
                break;
            default:
                String[] strArr = VideoPlayerActivity.forcedSubtitleKeywords;
                // GONE removes the layout from measurement as well as hiding it, so surrounding
                // views can take its space.
                linearLayout.setVisibility(View.GONE);
                break;
        }
    }
}
