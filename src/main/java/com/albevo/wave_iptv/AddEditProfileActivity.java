/*
 * Screen for creating a profile, or for editing one when a "user_id" extra is passed. onCreate
 * reads that id, gets the view model from an EpgRepositoryImpl, and connects the name field, a
 * horizontal avatar list and the save and cancel buttons to shared helper listeners. Each helper
 * gets a numeric tag, and eight observers relay the view model's live data back to this screen. An
 * existing profile is loaded on the view model's executor. The keyboardVisible flag makes the
 * first back press close the keyboard, and the second one leave the screen.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

import app.customgroups.EditorActionListener;
import app.customgroups.FocusDispatcher;
import app.customgroups.FocusKeyListener;


import app.ui.AddEditProfileClickListener;
import app.ui.SelectableAdapter;
import app.ui.ProfileObserver;
import app.ui.TextWatcherAdapter;

import app.epg.EpgRepositoryImpl;

import app.avatar.AvatarSelectionListener;

import java.util.ArrayList;

import app.util.AppUtils;
import app.listeners.TaggedDispatcher;
import tasks.ViewModelTask;

/**
 * Being an AvatarSelectionListener lets avatar picks reach the view model through onItemSelected.
 */
public class AddEditProfileActivity extends BaseActivity implements AvatarSelectionListener {

    public AddEditProfileViewModel viewModel;
    /**
     * Stays at -1 when no profile was passed, which means creation mode and no initial load.
     */
    public long userId = -1L;
    /**
     * When true, onCreate asks the window to show the soft keyboard as soon as the screen opens.
     */
    public boolean softInputEnabled;
    /**
     * Checked by onBackPressed; hideKeyboard resets it to false.
     */
    public boolean keyboardVisible;
    /**
     * Tag value 0, shared by several helper listeners and the first observer.
     */
    public static final int DEFAULT_MODE = 0;


    public TextInputEditText profileNameInput;
    public TextInputLayout profileNameLayout;
    public RecyclerView avatarsList;
    public Button saveButton;
    public Button cancelButton;
    public TextView titleView;
    public SelectableAdapter avatarAdapter;

    /**
     * The pending profile id, read and written through getPendingProfileId and
     * setPendingProfileId; -1 means none.
     */
    public long lastUserId = -1L;
    /**
     * Results of the activity it starts go to a TaggedDispatcher with tag 21.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_edit_profile);

        if (getIntent() != null && getIntent().hasExtra("user_id")) {
            // getLongExtra returns -1 if the extra is not a long, so userId then keeps creation
            // mode.
            userId = getIntent().getLongExtra("user_id", -1L); }

        EpgRepositoryImpl appRepository;
        appRepository = new EpgRepositoryImpl(this);
        viewModel = appRepository.getViewModel(AddEditProfileViewModel.class);

        try {
            softInputEnabled = AppUtils.isTvDevice;
        } catch (Exception e) {
            // If reading the device flag throws, the keyboard is not forced open.
            softInputEnabled = false;
        }
        keyboardVisible = false;

        titleView = findViewById(R.id.tvAddEditProfileTitle);
        profileNameLayout = findViewById(R.id.tilProfileName);
        profileNameInput = findViewById(R.id.etProfileName);
        avatarsList = findViewById(R.id.rvAvatars);
        saveButton = findViewById(R.id.btnSaveProfile);
        cancelButton = findViewById(R.id.btnCancelProfile);

        // Configuration RecyclerView
        avatarAdapter = new SelectableAdapter(new ArrayList<>(), this);
        // Horizontal and not reversed, so the first avatar sits at the start of the row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        avatarsList.setLayoutManager(linearLayoutManager);
        avatarsList.setAdapter(avatarAdapter);
        // Lets RecyclerView skip measuring its own size again when the avatar list changes.
        avatarsList.setHasFixedSize(true);

        // With the D-pad, up from the avatars returns to the name field and down goes to Cancel.
        avatarsList.setNextFocusUpId(R.id.etProfileName);
        avatarsList.setNextFocusDownId(R.id.btnCancelProfile);

        // Listeners pour provoquer une action lorsque l'utilisateur modifie les champs de texte dans l'interface utilisateur.
        profileNameInput.addTextChangedListener(new TextWatcherAdapter(this, DEFAULT_MODE));

        // Listeners pour provoquer une action à chaque clic spécifié dans l'interface utilisateur.
        saveButton.setOnClickListener(new AddEditProfileClickListener(this, 2));
        cancelButton.setOnClickListener(new AddEditProfileClickListener(this, DEFAULT_MODE));

          // Bouton d'annulation :
        cancelButton.setNextFocusUpId(R.id.rvAvatars); // Revenir à la RecyclerView.
        cancelButton.setNextFocusRightId(R.id.btnSaveProfile); // Aller au bouton Enregistrer.

        // Bouton d'enregistrement :
        saveButton.setNextFocusUpId(R.id.rvAvatars); // Revenir à la RecyclerView.
        saveButton.setNextFocusLeftId(R.id.btnCancelProfile); // Aller au bouton Annuler.

        // Configure focus, click, editor action and key handling for the profileNameInput.
        if (profileNameInput != null) {
            profileNameInput.setFocusable(true);
            // Focusable in touch mode, so the field keeps focus under touch as well as with a
            // remote.
            profileNameInput.setFocusableInTouchMode(true);
            // Each helper receives this activity plus a tag (4, 1, 1, 3) that selects its
            // behaviour for the name field.
            profileNameInput.setOnFocusChangeListener(new FocusDispatcher(this, 4));

            profileNameInput.setOnClickListener(new AddEditProfileClickListener(this, 1));

            profileNameInput.setOnEditorActionListener(new EditorActionListener(this, 1));

            profileNameInput.setOnKeyListener(new FocusKeyListener(this, 3));
        }

        // Must be registered in onCreate, because registerForActivityResult throws once the
        // lifecycle has reached STARTED.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback) new TaggedDispatcher(this, 21));

        // --- Observers ---
        viewModel.isEditMode.observe(this, new ProfileObserver(this, DEFAULT_MODE));
        viewModel.profileName.observe(this, new ProfileObserver(this, 1));
        viewModel.avatars.observe(this, new ProfileObserver(this, 2));
        viewModel.selectedAvatar.observe(this, new ProfileObserver(this, 3));
        viewModel.nameError.observe(this, new ProfileObserver(this, 4));
        viewModel.avatarError.observe(this, new ProfileObserver(this, 5));
        viewModel.profileUpdated.observe(this, new ProfileObserver(this, 6));
        viewModel.newUserId.observe(this, new ProfileObserver(this, 7));

        // --- Chargement Initial ---
        if (userId != -1L) {
            // The existing profile is loaded off the main thread through the view model's
            // executor, using tag 0.
            viewModel.executor.execute(new ViewModelTask(viewModel, userId, DEFAULT_MODE));
        } else {
            Log.d("AddEditProfileAct", "getString(R.string.log_mode_création_de_profil)");
        }

        profileNameInput.requestFocus();

        if (profileNameInput != null && softInputEnabled) {
            // Let the window interact with the soft keyboard
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Show the keyboard and pan the window instead of resizing it
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * The adapter's index is stored unchanged; setValue must be called on the main thread.
     */
    @Override
    public final void onItemSelected(int i) { viewModel.selectedAvatar.setValue(i); }

    public final void dismissInput() {
        // Without a name field there is nothing to hide.
        if (profileNameInput == null) return;
        // Hide the soft input and clear focus from the name field.
        this.hideKeyboard(profileNameInput, true);
    }

    /**
     * Hide the soft keyboard and optionally clear focus from the specified view.
     */
    public final void hideKeyboard(View view, boolean clearFocus) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token and flag 0, so the request does not depend on how the
            // keyboard was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Ensure cursor is hidden on EditText
        if (view instanceof TextView) {
            ((TextView) view).setCursorVisible(false);
        }
        // Focus is cleared only when asked for and only if this view holds focus.
        if (clearFocus && view.isFocused()) {
            view.clearFocus();
        }
        // Reset even when no InputMethodManager was available, so the next back press leaves the
        // screen.
        this.keyboardVisible = false;
    }

    @Override
    public final void onBackPressed() {
        // While the keyboard is shown, a back press only hides it and is consumed here.
        if (this.keyboardVisible) {
            dismissInput();
            return;
        }
        super.onBackPressed();
    }

    /** The profile created here while its first playlist is being added, or -1. */
    public final long getPendingProfileId() {
        return lastUserId;
    }

    /**
     * Overwrites any earlier pending id.
     */
    public final void setPendingProfileId(long profileId) {
        lastUserId = profileId;
    }

    public final TextInputEditText getNameInput() {
        return profileNameInput;
    }

    /** Closes the keyboard before the screen is left. */
    public final void cleanup() {
        // Delegates to dismissInput, which does nothing when there is no name field.
        dismissInput();
    }
}
