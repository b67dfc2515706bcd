/*
 * Handles a click in a dialog for one of two uses, chosen by kind. Kind 6 treats the clicked
 * item's index as a display format, applies it to the player and dismisses the dialog. Every other
 * kind hides the soft keyboard of the payload view and then cancels the dialog. applyDisplayFormat
 * is public and static, so the same index-to-format mapping can be applied without a dialog.
 */
package androidx.media3.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * App dialog-item listener (the app's own code under this package name): kind 3 cancels the
 * group rename dialog (keyboard hidden), kind 6 applies the player's display format chosen in
 * the format list.
 */
public final class o_2 implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object payload;
    public final int kind;

    public o_2(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the item clicked in the format list.
        if (kind == 6) {
            applyDisplayFormat((VideoPlayerActivity) target, which);
            dialog.dismiss();
            return;
        }
        // Any kind other than 6 ends here; payload must be the View whose window holds the
        // keyboard.
        View field = (View) payload;
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before cancel, while the field's window token still belongs to a
        // showing window.
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        dialog.cancel();
    }

    /**
     * 0 fit with ratio, 1 fill the screen, 2 smart zoom, 3 16:9, 4 4:3, 5 stretch, 6 fixed
     * height, 7 fixed width.
     */
    public static void applyDisplayFormat(VideoPlayerActivity activity, int which) {
        // Without a player view nothing happens, and the format is not saved either.
        PlayerView view = activity.playerView;
        if (view == null) return;
        AspectRatioFrameLayout frame = view.findViewById(R.id.exo_content_frame);
        // Indexed by which: items 1 and 2 both zoom, while 3 and 4 fit and get a forced ratio
        // below.
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH};
        // The index is clamped, so -1 gives FIT and 9 gives FIXED_WIDTH; the unclamped which is
        // still the value saved below.
        view.setResizeMode(modes[Math.max(0, Math.min(which, modes.length - 1))]);
        // Item 3 forces 16/9 (about 1.778) and item 4 forces 4/3 (about 1.333).
        if (frame != null && (which == 3 || which == 4)) {
            frame.setAspectRatio(which == 3 ? 16f / 9f : 4f / 3f);
        } else if (frame != null && activity.player != null && activity.player.getVideoSize().height > 0) {
            frame.setAspectRatio(activity.player.getVideoSize().width * activity.player.getVideoSize().pixelWidthHeightRatio
                    / activity.player.getVideoSize().height);
        }
        // Mode 0 is MODE_PRIVATE.
        activity.getSharedPreferences("IPTVPrefs", 0).edit().putInt("player_display_format", which).apply();
    }
}
