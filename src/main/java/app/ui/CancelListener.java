/*
 * Dialog cancel listener whose handler only reads M3ULoadingActivity.loadState into a local and
 * changes no state.
 */
package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.M3ULoadingActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        int state = M3ULoadingActivity.loadState;
    }
}
