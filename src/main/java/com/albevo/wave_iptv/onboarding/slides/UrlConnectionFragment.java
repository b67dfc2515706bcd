package com.albevo.wave_iptv.onboarding.slides;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import app.connection.UrlConnectionClickListener;

/**
 * A slide asking an M3U address (layout fragment_direct_url); Connect reports "url" to the hosting
 * screen once the address looks like an http(s) URL.
 */
public class UrlConnectionFragment extends Fragment {
    public ConnectionListener connectionListener;
    public EditText urlInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConnectionListener) {
            connectionListener = (ConnectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_direct_url, container, false);
        urlInput = view.findViewById(R.id.editTextDirectUrl);
        view.findViewById(R.id.btnUrlConnect).setOnClickListener(new UrlConnectionClickListener(this, 1));
        return view;
    }
}
