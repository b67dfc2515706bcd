/*
 * Builds the Xtream login slide: it binds the server, username and password fields, adds a key
 * listener to the password field and wires the Connect button. It keeps the host as
 * connectionListener when the host implements ConnectionListener. The checks and the report are
 * done by IdConnectionClickListener, which receives this fragment.
 */
package com.albevo.wave_iptv.onboarding.slides;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import app.connection.IdConnectionClickListener;
import app.customgroups.FocusKeyListener;

/**
 * A slide asking an Xtream server and login (layout fragment_id_codes); Connect reports "xtream"
 * to the hosting screen once the three fields are filled.
 */
public class IdConnectionFragment extends Fragment {
    public ConnectionListener connectionListener;
    public EditText serverUrlInput;
    public EditText urlInput;
    public EditText usernameInput;
    public EditText passwordInput;
    public EditText passwordEditText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ConnectionListener leaves this field null.
        if (context instanceof ConnectionListener) {
            connectionListener = (ConnectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_id_codes, container, false);
        serverUrlInput = view.findViewById(R.id.editTextUrl);
        // urlInput and serverUrlInput refer to the same view, and so do passwordEditText and
        // passwordInput.
        urlInput = serverUrlInput;
        usernameInput = view.findViewById(R.id.editTextUsername);
        passwordInput = view.findViewById(R.id.editTextPassword);
        passwordEditText = passwordInput;
        // The key listener gets this fragment and case number 99; what it does with keys is
        // decided in FocusKeyListener.
        passwordInput.setOnKeyListener(new FocusKeyListener(this, 99));
        view.findViewById(R.id.btnIdConnect).setOnClickListener(new IdConnectionClickListener(this, 1));
        return view;
    }
}
