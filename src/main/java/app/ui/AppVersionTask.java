/*
 * Runs a UI update for AppVersionFragment, with kind choosing which one. Kinds 0 and 2 both put
 * the version error text on screen and toast it. Kind 1 ends a download by clearing
 * downloadInProgress, enabling the download button again and hiding the progress. Any other kind
 * enables the check-update button again and hides the progress only when no download is running.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppVersionFragment;

public final class AppVersionTask implements Runnable {
    public final AppVersionFragment fragment;
    public final int kind;

    public AppVersionTask(AppVersionFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AppVersionFragment fragment = this.fragment;
                fragment.versionText.setText(fragment.getString(R.string.app_version_error));
                Context context = fragment.getContext();
                // getContext is null once the fragment is detached, and then only the text is set
                // while the toast is skipped.
                if (context != null) {
                    Toast.makeText(context, R.string.app_version_error, 0).show();
                    return;
                }
                return;
            }
            case 1: {
                AppVersionFragment fragment = this.fragment;
                // Clearing the flag first matters because the default branch reads it to decide
                // whether the progress may be hidden.
                fragment.downloadInProgress = false;
                fragment.downloadButton.setEnabled(true);
                fragment.showProgress(0, false, false);
                return;
            }
            case 2: {
                AppVersionFragment fragment = this.fragment;
                fragment.versionText.setText(fragment.getString(R.string.app_version_error));
                Context context = fragment.getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.app_version_error, 0).show();
                    return;
                }
                return;
            }
            default: {
                AppVersionFragment fragment = this.fragment;
                fragment.checkUpdateButton.setEnabled(true);
                // While a download is still running, ending the update check leaves the download's
                // progress on screen; case 1 hides it later.
                if (!fragment.downloadInProgress) {
                    fragment.showProgress(0, false, false);
                    return;
                }
                return;
            }
        }
    }
}
