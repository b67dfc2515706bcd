/*
 * Ties the OpenSubtitles settings layout to OpenSubtitlesSettingsViewModel: clicks call view model
 * methods and LiveData observers redraw the views. Three account values (logged in, label, user
 * info) each trigger showState, which reads all three again, so the screen is right whatever order
 * they change in. Messages are string ids, shown once as a long toast and then cleared. Login uses
 * a dialog whose positive button passes both fields and this fragment to ActionClickListener.
 */
package com.albevo.wave_iptv.opensubtitles.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.oscar.flix.R;

import java.util.List;

import app.customgroups.ActionClickListener;
import ra.RepositoryRef;

/**
 * OpenSubtitles account and language settings, opened from the preferences page
 * (SettingsActivity.openSubtitlesSettings): connection state, login dialog, logout, the
 * OpenSubtitles switch and the preferred subtitle language.
 */
public class OpenSubtitlesSettingsFragment extends Fragment {
    public OpenSubtitlesSettingsViewModel viewModel;
    public TextView statusText, accountText, languageText;
    public Button loginButton, logoutButton;
    public CompoundButton enabledSwitch;
    public ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_opensubtitles_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the fragment and fetched before any observer is registered on its LiveData.
        viewModel = new ViewModelProvider(this).get(OpenSubtitlesSettingsViewModel.class);
        statusText = view.findViewById(R.id.tvOpenSubtitlesState);
        accountText = view.findViewById(R.id.tvOpenSubtitlesAccount);
        languageText = view.findViewById(R.id.tvOpenSubtitlesLanguage);
        loginButton = view.findViewById(R.id.btnOpenSubtitlesLogin);
        logoutButton = view.findViewById(R.id.btnOpenSubtitlesLogout);
        enabledSwitch = view.findViewById(R.id.switchOpenSubtitlesEnabled);
        progress = view.findViewById(R.id.progressOpenSubtitles);
        loginButton.setOnClickListener(v -> showLoginDialog());
        logoutButton.setOnClickListener(v -> viewModel.logout());
        // A click listener is used, not a checked-change one, so the enabled observer's setChecked
        // does not send the value back to the view model.
        enabledSwitch.setOnClickListener(v -> viewModel.setEnabled(enabledSwitch.isChecked()));
        view.findViewById(R.id.layoutOpenSubtitlesLanguage).setOnClickListener(v -> showLanguageDialog());

        // Observers use the view lifecycle, so they are dropped when the view is destroyed.
        viewModel.loggedIn.observe(getViewLifecycleOwner(), loggedIn -> showState());
        viewModel.label.observe(getViewLifecycleOwner(), label -> showState());
        viewModel.userInfo.observe(getViewLifecycleOwner(), info -> showState());
        viewModel.enabled.observe(getViewLifecycleOwner(), enabled -> enabledSwitch.setChecked(Boolean.TRUE.equals(enabled)));
        viewModel.language.observe(getViewLifecycleOwner(), language ->
                languageText.setText(language == null || language.trim().isEmpty() ? getString(R.string.text_na_uppercase) : language));
        viewModel.loading.observe(getViewLifecycleOwner(), loading ->
                progress.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE));
        viewModel.message.observe(getViewLifecycleOwner(), message -> {
            if (message == null) return;
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            // Cleared after showing, because LiveData hands its last value to a new observer, and
            // the toast would repeat when the view is recreated.
            viewModel.message.setValue(null);
        });
        // Called after the observers are registered, so values arriving from the load are drawn.
        viewModel.load();
    }

    /** Connected or not, with the account line and the buttons that fit the state. */
    public void showState() {
        // A null value counts as logged out.
        boolean loggedIn = Boolean.TRUE.equals(viewModel.loggedIn.getValue());
        String label = viewModel.label.getValue();
        // A label "L" gives the connected string followed by " · L"; without a label only the
        // connected string is shown.
        statusText.setText(loggedIn
                ? getString(R.string.opensubtitles_status_connected) + (label != null ? " · " + label : "")
                : getString(R.string.opensubtitles_status_disconnected));
        RepositoryRef.UserInfo info = viewModel.userInfo.getValue();
        // The account line is visible only when logged in and user info is present, though its
        // text is filled whenever info is non-null.
        accountText.setVisibility(loggedIn && info != null ? View.VISIBLE : View.GONE);
        if (info != null) {
            accountText.setText(getString(R.string.opensubtitles_account_format, info.getUsername(), info.getLevel(), info.getRemainingDownloads()));
        }
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // The switch can only be changed while logged in.
        enabledSwitch.setEnabled(loggedIn);
    }

    public void showLoginDialog() {
        // Inflated with no parent because the dialog sets the view's container itself.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_opensubtitles_login, null);
        EditText username = dialogView.findViewById(R.id.etOpenSubtitlesUsername);
        EditText password = dialogView.findViewById(R.id.etOpenSubtitlesPassword);
        new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.opensubtitles_settings_title)
                .setView(dialogView)
                .setPositiveButton(R.string.opensubtitles_login, new ActionClickListener(username, password, this, 5))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showLanguageDialog() {
        List<RepositoryRef.Language> languages = viewModel.languages.getValue();
        // Nothing opens until a non-empty language list has been loaded.
        if (languages == null || languages.isEmpty()) return;
        String[] names = new String[languages.size()];
        // Names keep the list order, so the index the dialog returns picks the same Language,
        // whose code is then saved.
        for (int i = 0; i < names.length; i++) names[i] = languages.get(i).toString();
        new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.opensubtitles_language)
                .setItems(names, (dialog, which) -> viewModel.setLanguage(languages.get(which).getCode()))
                .show();
    }
}
