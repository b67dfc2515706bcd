package com.albevo.wave_iptv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;

import app.customgroups.FocusKeyListener;

import ui.FocusHandler;
import ui.RequestUrlFocusTask;

/**
 * Fragment holding the URL and credential input fields.
 *
 * Focuses the URL input field when the fragment is resumed and visible.
 */
public class IdFragment extends Fragment {
    public EditText urlEditText;
    public EditText usernameEditText;
    public EditText passwordEditText;
    private static final String TAG = "IdFragment";

    /**
     * Request focus on the URL field once the fragment is resumed.
     */
    public final void requestUrlFocus() {
        // Focus is only requested while resumed. The request is posted so it runs after the
        // current layout pass, not during it.
        if (urlEditText != null && isResumed()) {
            // Post the focus request to the view's message queue
            urlEditText.post(new RequestUrlFocusTask(this, 0));
        } else {
            Log.w(TAG, "Could not request focus - URL EditText null or fragment not resumed. " +
                    "EditText: " + (urlEditText != null) + ", Resumed: " + isResumed());
        }
    }

    // Focus listener for the Load button and the credential fields
    public final FocusHandler focusChangeListener = new FocusHandler(this, 0);

    // Special focus listener for URL field
    public final FocusHandler urlFocusListener = new FocusHandler(this, 1);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_id_codes, container, false);

        // Initialize views
        urlEditText = view.findViewById(R.id.editTextUrl);
        usernameEditText = view.findViewById(R.id.editTextUsername);
        passwordEditText = view.findViewById(R.id.editTextPassword);

        TextInputLayout tilPassword = view.findViewById(R.id.tilPassword);

        // Set up focus change listeners
        if (getActivity() != null) {
            // The Load button lives in the activity's layout, not this fragment's. It is null when
            // the activity has no such view or the fragment is not attached.
            Button loadButton = getActivity().findViewById(R.id.btnLoad);
            if (loadButton != null)
                loadButton.setOnFocusChangeListener(focusChangeListener);
        }

        if (urlEditText != null) {
            urlEditText.setOnFocusChangeListener(urlFocusListener);
        }

        if (usernameEditText != null) {
            usernameEditText.setOnFocusChangeListener(focusChangeListener);
        }

        if (passwordEditText != null) {
            passwordEditText.setOnFocusChangeListener(focusChangeListener);
            // Only the password field gets a key listener; the URL and username fields have none.
            passwordEditText.setOnKeyListener(new FocusKeyListener(this, 16));
        }
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - isVisible: " + isVisible() + ", getUserVisibleHint: " + getUserVisibleHint());
        // Focus is requested only when the fragment is visible and its user-visible hint is true;
        // that hint is true unless it has been set to false.
        if (isVisible() && getUserVisibleHint()) {
            requestUrlFocus();
        }
    }
}
