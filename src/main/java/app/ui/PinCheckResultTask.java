package app.ui;

import com.albevo.wave_iptv.GroupVisibilityListFragment;
import com.oscar.flix.R;

import app.parental.ParentalCodeRepository;

/**
 * Answer of the "does this user have a PIN" check of the parental access button: without a PIN
 * the user creates one; with one, the user enters it.
 */
public final class PinCheckResultTask implements Runnable {
    public final GroupVisibilityListFragment fragment;
    public final boolean pinExists;
    public final ParentalCodeRepository repository;

    public PinCheckResultTask(GroupVisibilityListFragment fragment, boolean pinExists, ParentalCodeRepository repository) {
        this.fragment = fragment;
        this.pinExists = pinExists;
        this.repository = repository;
    }

    @Override
    public void run() {
        GroupVisibilityListFragment f = fragment;
        if (!f.isAdded()) {
            return;
        }
        PinDialogCallback unlock = new PinDialogCallback(f, 7);
        if (!pinExists) {
            f.showPinCreationDialog(unlock);
            return;
        }
        com.bumptech.glide.ParentalPinDialogs.askForPin(f.requireActivity(), repository.userId,
                f.getString(R.string.dialog_parental_access_title),
                f.getString(R.string.dialog_parental_access_message),
                f.getString(R.string.dialog_unlock_group_button), unlock, null, new GroupVisibilityHolder(f));
    }
}
