package intro;

import android.content.DialogInterface;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** Dismiss listener of the onboarding's dialogs; kind 1 is the first profile setup dialog. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AppIntroActivity activity;
    public final int kind;

    public DialogDismissListener(AppIntroActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 1 && activity.firstSetupDialog == dialog) {
            activity.firstSetupDialog = null;
        }
    }
}
