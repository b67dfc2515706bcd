/*
 * Scrolls a preferences dialog's list to the position its PositionProvider reports, once the
 * dialog is on screen. The position is read at show time, not at construction, so it reflects the
 * provider's value at that moment.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.dialog.PositionProvider;
import com.albevo.wave_iptv.PreferencesFragment;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    /**
     * All four branches of onShow do the same thing, so this value does not change behaviour.
     */
    public final int mode;
    public final RecyclerView list;
    public final PositionProvider presenter;

    public DialogShowListener(PreferencesFragment fragment, RecyclerView list, PositionProvider presenter, int mode) {
        this.mode = mode;
        this.list = list;
        this.presenter = presenter;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                int c = this.presenter.getPosition();
                PreferencesFragment.scrollToPosition(this.list, c);
                break;
            case 1:
                int c2 = this.presenter.getPosition();
                PreferencesFragment.scrollToPosition(this.list, c2);
                break;
            case 2:
                int c3 = this.presenter.getPosition();
                PreferencesFragment.scrollToPosition(this.list, c3);
                break;
            default:
                int c4 = this.presenter.getPosition();
                PreferencesFragment.scrollToPosition(this.list, c4);
                break;
        }
    }
}
