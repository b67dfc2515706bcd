/*
 * Click listener that dismisses its dialog whichever view was clicked. Every kind, including
 * values outside 0 to 11, reaches the same dialog.dismiss() call, so the kind chosen at
 * construction does not change the outcome. The cases differ only in a static field they read
 * first.
 */
package app.customgroups;

import android.view.View;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.SettingsActivity;
import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

import android.app.Dialog;

public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    /**
     * The dialog must be non-null. A click that arrives after the dialog is already closed just
     * calls dismiss() again on it, which Android treats as a no-op.
     */
    public DismissClickListener(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // A new kind needs no case of its own, because the default branch already dismisses.
        switch (kind) {
            case 0 -> {
                int i = PremiumTrialPresentationActivity.defaultFlags;
                dialog.dismiss();
            }
            case 1 -> dialog.dismiss();
            case 2 -> {
                int i = FilmDetailsActivity.ZERO_INDEX;
                dialog.dismiss();
            }
            case 3 -> {
                int i = M3ULoadingActivity.defaultState;
                dialog.dismiss();
            }
            case 4 -> {
                int i = M3ULoadingActivity.defaultState;
                dialog.dismiss();
            }
            case 5 -> {
                int i = M3ULoadingActivity.defaultState;
                dialog.dismiss();
            }
            case 6 -> dialog.dismiss();
            case 7 -> {
                int i = SerieDetailsActivity.DEFAULT_STATE;
                dialog.dismiss();
            }
            case 8 -> {
                int i = SettingsActivity.defaultIndex;
                dialog.dismiss();
            }
            case 9 -> {
                String[] strArr = VideoPlayerActivity.forcedSubtitleKeywords;
                dialog.dismiss();
            }
            case 10 -> {
                int i = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                dialog.dismiss();
            }
            case 11 -> {
                int i = VideoPlayerActivity_TV.RETRY_DELAY_SECONDS;
                dialog.dismiss();
            }
            default -> dialog.dismiss();
        }
    }
}
