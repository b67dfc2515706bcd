/*
 * Screen for adding a playlist, either to a profile just created by the caller (its id comes in
 * the "new_user_id" extra and is copied into the view model) or to an existing user. onCreate
 * builds the form: name, a type radio group, server URL, username and password, and the URL field
 * relabelled with the optional EPG hint. The ID fields group starts hidden. Field edits go to
 * PlaylistTextWatcher or straight into view model fields, the buttons and radio group go to tagged
 * helper listeners, and four observers report errors and the save result. A back press returns a
 * cancelled result that carries the user id.
 */
package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;

import app.ui.AddPlaylistObserver;
import app.ui.PlaylistTypeListener;
import app.ui.AddPlaylistClickListener;
import app.ui.PlaylistTextWatcher;
import app.ui.TextWatcherAdapter;

import app.epg.EpgRepositoryImpl;

public class AddPlaylistActivity extends BaseActivity {

    public AddPlaylistViewModel viewModel;
    /**
     * Stays -1 when the screen was opened for an existing user; otherwise it holds the profile the
     * caller just created.
     */
    public long newUserId = -1L;
    public static final int DEFAULT_MODE = 0;

    public TextInputLayout nameLayout, serverUrlLayout, m3uUrlLayout;
    public TextInputEditText nameInput, serverUrlInput, m3uUrlInput;
    public RadioGroup playlistTypeGroup;
    public RadioButton m3uUrlRadio, idRadio;
    public Button saveButton, cancelButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_playlist);

        if (getIntent() != null && getIntent().hasExtra("new_user_id")) {
            newUserId = getIntent().getLongExtra("new_user_id", -1L); } else { Log.d("AddPlaylistAct", "Activité lancée pour un utilisateur existant (via Gestion Playlists).");
        }

        EpgRepositoryImpl appRepository = new EpgRepositoryImpl(this);
        viewModel = appRepository.getViewModel(AddPlaylistViewModel.class);

        if (newUserId != -1L) {
            // The view model's own userId is left untouched unless an id was passed in.
            viewModel.userId = newUserId;
        }

        nameLayout = findViewById(R.id.tilPlaylistName);
        nameInput = findViewById(R.id.etPlaylistName);
        playlistTypeGroup = findViewById(R.id.rgPlaylistType);
        m3uUrlRadio = findViewById(R.id.rbM3uUrl);
        idRadio = findViewById(R.id.rbId);

        serverUrlLayout = findViewById(R.id.tilServerUrl);
        serverUrlInput = findViewById(R.id.etServerUrl);

        m3uUrlLayout = findViewById(R.id.tilM3uUrl);
        m3uUrlInput = findViewById(R.id.etM3uUrl);

        saveButton = findViewById(R.id.btnSave);
        cancelButton = findViewById(R.id.btnCancel);

        View idFieldsLayout = findViewById(R.id.IdFields);
        // Starting state: ID fields hidden and the URL field shown.
        idFieldsLayout.setVisibility(View.GONE);
        m3uUrlLayout.setVisibility(View.VISIBLE);
        m3uUrlLayout.setHint(getString(R.string.text_url_epg_optionnel));
        // This screen reads the EPG address from m3uUrlInput; the edit screen's own EPG field stays hidden.
        findViewById(R.id.tilEpgUrl).setVisibility(View.GONE);

        TextView titleView = findViewById(R.id.tvEditPlaylistTitle);
        titleView.setText(getString(R.string.text_ajouter_une_playlist));
        saveButton.setText(getString(R.string.btn_ajouter));

        // Listeners pour provoquer une action lorsque l'utilisateur modifie les champs de texte dans l'interface utilisateur.
        nameInput.addTextChangedListener(new PlaylistTextWatcher(this, 0));
        // Tags 0, 1 and 2 tell the shared watcher which field changed: name, server URL or URL.
        serverUrlInput.addTextChangedListener(new PlaylistTextWatcher(this, 1));
        m3uUrlInput.addTextChangedListener(new PlaylistTextWatcher(this, 2));
        // The Xtream credentials go straight into the view model.
        ((TextView) findViewById(R.id.etUsername)).addTextChangedListener(new TextWatcherAdapter(viewModel.username, 2));
        ((TextView) findViewById(R.id.etPassword)).addTextChangedListener(new TextWatcherAdapter(viewModel.password, 2));

        // Listeners pour provoquer une action à chaque clic spécifié dans l'interface utilisateur.
        playlistTypeGroup.setOnCheckedChangeListener(new PlaylistTypeListener(this, 0));
        saveButton.setOnClickListener(new AddPlaylistClickListener(this, 0));
        cancelButton.setOnClickListener(new AddPlaylistClickListener(this, 1));

        // D-pad order going down: name, type group, server URL, username, password, then Cancel;
        // the URL field also leads down to Cancel.
        nameInput.setNextFocusDownId(R.id.rgPlaylistType);
        playlistTypeGroup.setNextFocusDownId(R.id.etServerUrl);
        serverUrlInput.setNextFocusDownId(R.id.etUsername);
        findViewById(R.id.etUsername).setNextFocusDownId(R.id.etPassword);
        findViewById(R.id.etPassword).setNextFocusDownId(R.id.btnCancel);
        m3uUrlInput.setNextFocusDownId(R.id.btnCancel);

        cancelButton.setNextFocusUpId(R.id.etPassword);
        cancelButton.setNextFocusRightId(R.id.btnSave);

        // Both buttons lead up to the password field and sideways to each other.
        saveButton.setNextFocusUpId(R.id.etPassword);
        saveButton.setNextFocusLeftId(R.id.btnCancel);

        // Makes the radio group and both radio buttons reachable with a remote.
        playlistTypeGroup.setFocusable(true);
        m3uUrlRadio.setFocusable(true);
        idRadio.setFocusable(true);

        // --- Observers ---
        viewModel.nameError.observe(this, new AddPlaylistObserver(this, DEFAULT_MODE));
        // Tags 0 to 3 map to the name error, URL error, general error and save result.
        viewModel.urlError.observe(this, new AddPlaylistObserver(this, 1));
        viewModel.errorMessage.observe(this, new AddPlaylistObserver(this, 2));
        viewModel.saveResult.observe(this, new AddPlaylistObserver(this, 3));

        nameInput.requestFocus();
    }

    @Override
    public final void onBackPressed() {
        Log.d("AddPlaylistAct", "onBackPressed appelé. newUserId = " + newUserId);

        // The result marks the add as unsuccessful and sends back newUserId (-1 when none), so the
        // caller knows which profile was involved.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("success", false);
        resultIntent.putExtra("userId", newUserId);
        // setResult has to come before super.onBackPressed, which finishes the activity and
        // delivers this result.
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }
}
