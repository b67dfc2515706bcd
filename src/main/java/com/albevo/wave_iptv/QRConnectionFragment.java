package com.albevo.wave_iptv;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.albevo.wave_iptv.onboarding.OnboardingAnalytics;
import com.albevo.wave_iptv.onboarding.slides.ConnectionListener;
import com.oscar.flix.R;

/**
 * The QR page of M3ULoadingActivity: a QR code to scan with a phone, which sends the playlist
 * address back; the status line tells whether it arrived.
 */
public class QRConnectionFragment extends Fragment {
    public ConnectionListener connectionListener;
    public OnboardingAnalytics onboardingAnalytics;
    public View rootView;
    public TextView statusText;
    public boolean listening;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConnectionListener) {
            connectionListener = (ConnectionListener) context;
        }
        if (context instanceof M3ULoadingActivity) {
            onboardingAnalytics = ((M3ULoadingActivity) context).onboardingAnalytics;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_qr_connection, container, false);
        statusText = rootView.findViewById(R.id.tvQrConnectionStatus);
        listening = true;
        return rootView;
    }

    public final void stopListening() {
        listening = false;
    }

    /** Once the address arrived, the app's logo takes the QR code's place. */
    public static void swapOverlayWithLogo(ImageView qrCode, ImageView logo) {
        qrCode.animate().alpha(0f).setDuration(300).withEndAction(() -> qrCode.setVisibility(View.GONE)).start();
        logo.setAlpha(0f);
        logo.setVisibility(View.VISIBLE);
        logo.animate().alpha(1f).setDuration(300).start();
    }

    @Override
    public void onDestroyView() {
        stopListening();
        super.onDestroyView();
    }
}
