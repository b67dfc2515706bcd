package com.albevo.wave_iptv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.m_2;
import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import app.customgroups.FocusDispatcher;

public class DirectUrlFragment extends Fragment {

    public EditText urlEditText;
    // Listener pour le focus
    public final FocusDispatcher focusListener = new FocusDispatcher(this, 8);

    /**
     * Focus is requested only when the field exists and the fragment is resumed. Otherwise the
     * call just logs a warning and does nothing, so a caller that needs focus must call again
     * later.
     */
    public final void requestUrlFocus() {
        if (urlEditText != null && isResumed()) { // S'assurer que la vue et le fragment sont prêts
            // Posted to the field's message queue, so it runs after the current frame's work
            // instead of synchronously inside this call.
            urlEditText.post(new m_2(this, 21));
        } else {
            Log.w("DirectUrlFragment", "Could not request focus - EditText null or fragment not resumed. EditText: " + (urlEditText != null) + ", Resumed: " + isResumed());
        }
    }

    /** Focuses the URL field (UP from the Load button). */
    public final void focusUrlField() {
        requestUrlFocus();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DirectUrlFragment", "onCreateView");
        // Gonfler le layout spécifique à ce fragment.
        View view = inflater.inflate(R.layout.fragment_direct_url, container, false);

        urlEditText = view.findViewById(R.id.editTextDirectUrl);

        if (null != urlEditText) {
            urlEditText.setOnFocusChangeListener(focusListener);
        }

        // Pour le bouton "Charger", qui est dans le layout de l'Activity parente
        if (getActivity() != null) {
            // If the activity is not attached or has no such button, no focus listener is set on
            // it and inflation still succeeds.
            Button loadButton = getActivity().findViewById(R.id.btnLoad);
            if (loadButton != null) {
                loadButton.setOnFocusChangeListener(focusListener);
            }
        }
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d("DirectUrlFragment", "onResume - isVisible: " + isVisible() + ", getUserVisibleHint: " + getUserVisibleHint());
        // Focus is requested only when the fragment is both visible and has the user-visible hint.
        // onViewCreated leaves focus to this path, so this check alone decides whether the URL
        // field gets focus on entry.
        if (isVisible() && getUserVisibleHint()) {
            requestUrlFocus();
        }
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DirectUrlFragment", "onViewCreated");
        // La logique de focus pour urlEditText est déclenchée via onResume.
    }
}
