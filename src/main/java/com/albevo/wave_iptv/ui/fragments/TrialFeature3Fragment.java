package com.albevo.wave_iptv.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

/** Page 3 of the trial pitch. */
public class TrialFeature3Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trial_feature, container, false);
        ((TextView) view.findViewById(R.id.trialFeatureTitle)).setText(R.string.trial_feature_3_title);
        ((TextView) view.findViewById(R.id.trialFeatureText)).setText(R.string.trial_feature_3_text);
        return view;
    }
}
