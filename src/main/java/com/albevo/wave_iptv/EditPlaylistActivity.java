package com.albevo.wave_iptv;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.m_2;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;

import app.customgroups.EditorActionListener;
import app.customgroups.FocusDispatcher;
import app.customgroups.FocusKeyListener;

import app.ui.ClickHandler;
import app.ui.LiveDataObserver2;
import app.ui.PlaylistEditHelper;
import app.ui.PlaylistTypeListener;
import app.ui.TextWatcherAdapter;

import app.epg.EpgRepositoryImpl;

import app.util.AppUtils;

import androidx.media3.exoplayer.audio.SessionTaskRunnable;

/**
 * Edits one playlist named by the "playlist_id" extra. Text watchers push each field's edits to
 * EditPlaylistViewModel, and LiveData observers bring values back into the fields.
 */
public class EditPlaylistActivity extends BaseActivity {

    public boolean busy = false;

    public static final int NO_PLAYLIST = 0;
    /**
     * hideKeyboard clears this flag. onBackPressed reads it to decide between closing the keyboard
     * and leaving the screen.
     */
    public boolean keyboardVisible; // Indicateur de visibilité du clavier

    public EditPlaylistViewModel viewModel;

    /** The field that takes focus first, cursor at its end (androidx.activity.DispatchRunnable kind 23). */
    public TextInputEditText getInputField() {
        return nameInput;
    }

    public TextInputEditText nameInput, m3uUrlInput, epgUrlInput, serverUrlInput,
            usernameInput, passwordInput;
    public RadioGroup playlistTypeGroup;
    public View m3uUrlContainer, idFieldsContainer; // Conteneurs pour M3U et Xtream ID
    public Button saveButton, cancelButton;

    /**
     * Gère le bouton retour du téléviseur.
     * C'est ici qu'on intercepte la touche "Back".
     */
    @Override
    public final void onBackPressed() {
        // Si le clavier est visible, on le cache et on ne fait rien d'autre.
        if (keyboardVisible) {
            View currentFocusView = getCurrentFocus();
            // Back with the keyboard shown only hides it. The focused text field is used, or
            // nameInput when focus is on something else. Focus is kept (false), and the activity
            // stays open.
            hideKeyboard(currentFocusView instanceof TextInputEditText ? currentFocusView : nameInput, false);
        } else {
            super.onBackPressed();
        }
    }

    public boolean fullscreenInput;


    /**
     * A null view is ignored. keyboardVisible is cleared even when the input method service is
     * unavailable. Focus is removed only when hidden is true and this view currently holds it.
     */
    public final void hideKeyboard(View editText, boolean hidden) {
        if (editText == null) {
            return;
        }

        // Obtenir le service InputMethodManager
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Cacher le clavier virtuel
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Désactiver le curseur de l'EditText
        // (Cela ne cache pas le texte lui-même)
        if (editText instanceof TextInputEditText) {
            ((TextInputEditText) editText).setCursorVisible(false);
        }

        // Enlever le focus de la vue si demandé
        if (hidden && editText.isFocused()) {
            editText.clearFocus();
        }
        keyboardVisible = false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_playlist);
        EpgRepositoryImpl repository = new EpgRepositoryImpl(this);
        viewModel = repository.getViewModel(EditPlaylistViewModel.class);

        try {
            // Falls back to false if reading the TV flag throws, so the window input settings
            // below are then left unchanged.
            fullscreenInput = AppUtils.isTvDevice;
        }
        catch (Exception e) {
            fullscreenInput = false;
        }
        keyboardVisible = false;


        // Initialisation des Vues
        TextInputLayout tilPlaylistName = findViewById(R.id.tilPlaylistName);
        nameInput = findViewById(R.id.etPlaylistName);
        playlistTypeGroup = findViewById(R.id.rgPlaylistType);
        m3uUrlContainer = findViewById(R.id.m3uUrlFieldContainer);
        idFieldsContainer = findViewById(R.id.IdFieldsContainer);
        TextInputLayout tilM3uUrl = findViewById(R.id.tilM3uUrl);
        m3uUrlInput = findViewById(R.id.etM3uUrl);
        TextInputLayout tilEpgUrl = findViewById(R.id.tilEpgUrl);
        epgUrlInput = findViewById(R.id.etEpgUrl); // EPG URL optionnelle
        TextInputLayout tilServerUrl = findViewById(R.id.tilServerUrl);
        serverUrlInput = findViewById(R.id.etServerUrl);
        TextInputLayout tilUsername = findViewById(R.id.tilUsername);
        usernameInput = findViewById(R.id.etUsername);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        passwordInput = findViewById(R.id.etPassword);
        saveButton = findViewById(R.id.btnSave);
        cancelButton = findViewById(R.id.btnCancel);

        // Définition du Listener pour le RadioGroup (Type de Playlist)
        playlistTypeGroup.setOnCheckedChangeListener(new PlaylistTypeListener(this, 1));

        // Définition des Listeners de modification des champs texte
        nameInput.addTextChangedListener(new TextWatcherAdapter(new PlaylistEditHelper(this, 0), 1));
        m3uUrlInput.addTextChangedListener(new TextWatcherAdapter(new PlaylistEditHelper(this, 1), 1));
        epgUrlInput.addTextChangedListener(new TextWatcherAdapter(new PlaylistEditHelper(this, 2), 1));
        serverUrlInput.addTextChangedListener(new TextWatcherAdapter(new PlaylistEditHelper(this, 3), 1));
        usernameInput.addTextChangedListener(new TextWatcherAdapter(new PlaylistEditHelper(this, 4), 1));
        passwordInput.addTextChangedListener(new TextWatcherAdapter(new PlaylistEditHelper(this, 5), 1));

        // Définir les listeners pour chaque EditText
        configureInput(nameInput);
        configureInput(m3uUrlInput);
        configureInput(serverUrlInput);
        configureInput(usernameInput);
        configureInput(passwordInput);

        configureInput(epgUrlInput);

        // Définir les listeners pour les boutons
        saveButton.setOnClickListener(new ClickHandler(this, 1));
        cancelButton.setOnClickListener(new ClickHandler(this, 2));

        // --- Observateurs LiveData ---

        viewModel.playlistLiveData.observe(this, new LiveDataObserver2(this, 11));
        viewModel.playlistName.observe(this, new LiveDataObserver2(this, 2));
        viewModel.m3uUrl.observe(this, new LiveDataObserver2(this, 3));
        viewModel.epgUrl.observe(this, new LiveDataObserver2(this, 4));
        viewModel.serverUrl.observe(this, new LiveDataObserver2(this, 5));
        viewModel.username.observe(this, new LiveDataObserver2(this, 6));
        viewModel.password.observe(this, new LiveDataObserver2(this, 7));
        viewModel.m3uFieldsVisible.observe(this, new LiveDataObserver2(this, 8));
        viewModel.idFieldsVisible.observe(this, new LiveDataObserver2(this, 9));
        viewModel.isLoading.observe(this, new LiveDataObserver2(this, 10));
        viewModel.errorMessage.observe(this, new LiveDataObserver2(this, 0));
        viewModel.playlistResult.observe(this, new LiveDataObserver2(this, 1));

        if (fullscreenInput) {
            getWindow().clearFlags(131072);
            getWindow().setSoftInputMode(36);
        }

        // A missing extra reads as -1, which is the sentinel here (not NO_PLAYLIST). Without an id
        // the screen shows an error and closes instead of showing an empty form.
        long currentPlaylistId = getIntent().getLongExtra("playlist_id", -1L);
        if (currentPlaylistId != -1L) {
            // Charger la playlist en arrière-plan
            EditPlaylistViewModel model = viewModel;
            // Loading is flagged before the task is queued on the view model's executor, so
            // observers see the busy state before any loaded values arrive.
            model.isLoading.setValue(Boolean.TRUE);
            SessionTaskRunnable loadTask = new SessionTaskRunnable(model, currentPlaylistId, 9);
            model.executor.execute(loadTask);
        } else {
            Toast.makeText(this, this.getString(R.string.toast_erreur_id_de_playlist), Toast.LENGTH_LONG).show();
            finish();
        }

        if (nameInput != null) {
            nameInput.post(new m_2(this,23));
        }


    }

    /**
     * Configure un TextInputEditText avec des listeners pour la gestion de la saisie
     * (focus, clic, action éditeur, touches physiques).
     *
     * @param editText L'EditText à configurer.
     */
    public final void configureInput(TextInputEditText editText) {

        // Si l'EditText passé est null (par exemple si un findViewById a échoué), on quitte.
        if (editText == null) return;

        // S'assurer que l'EditText peut prendre le focus
        editText.setFocusable(true);
        // Lets the field take focus both from D-pad navigation and from touch.
        editText.setFocusableInTouchMode(true);

        editText.setOnFocusChangeListener(new FocusDispatcher(this, 9));

        // Listener pour les clics sur l'EditText
        editText.setOnClickListener(new ClickHandler(this, 0));

        // Listener pour les actions du clavier logiciel
        editText.setOnEditorActionListener(new EditorActionListener(this, 2));

        // Listener pour les pressions de touches physiques
        editText.setOnKeyListener(new FocusKeyListener(this, 8));
    }


    /**
     * Writes only when the text differs. Calling setText fires the text watchers, so an
     * unconditional write would send the same value back to the view model. A null value is
     * written as "" and leaves the cursor where it was. For "abc", the cursor ends at position 3.
     */
    public static void setTextIfChanged(TextInputEditText editText, String newValue) {
        // On met à jour le texte seulement s'il a changé.
        if (editText.getText() == null || !editText.getText().toString().equals(newValue)) {
            editText.setText(newValue != null ? newValue : "");
            // On positionne le curseur à la fin du texte.
            if (newValue != null) {
                editText.setSelection(newValue.length());
            }
        }
    }

}
