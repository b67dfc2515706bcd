package com.albevo.wave_iptv.onboarding.slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import app.ui.DispatchRunnable;

/** The first slide of the onboarding; the remote's focus goes to the intro's Next button. */
public class WelcomeSlideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slide_welcome, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.post(new DispatchRunnable(this, 26));
        }
    }
}
