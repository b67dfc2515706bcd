package ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

/** After the menu labels faded, gives focus to the side menu entry of the shown content type. */
public final class ContentTypeRunnable implements Runnable {
    public final FilmsActivity activity;
    public final String type;
    public final int kind;

    public ContentTypeRunnable(FilmsActivity activity, String type, int kind) {
        this.activity = activity;
        this.type = type;
        this.kind = kind;
    }

    @Override
    public void run() {
        View icon = activity.findContentMenuIcon();
        if (icon != null) {
            icon.requestFocus();
        }
    }
}
