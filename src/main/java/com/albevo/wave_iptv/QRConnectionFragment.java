/*
 * Shows a QR code for this device and listens on the device's Firebase Realtime Database node for
 * what a phone writes there. onAttach takes the host as ConnectionListener and, when the host is
 * M3ULoadingActivity, takes its analytics. onCreateView loads the device identity, draws the code
 * from its device id and registers a listener on the node. stopListening, also run from
 * onDestroyView, unregisters that listener and removes the node.
 */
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
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.util.f_2;
import com.oscar.flix.R;

import app.network.DeviceIdentity;
import app.util.TaggedDelegate;
import device.IdentityProvider;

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
    /** Where a phone that scanned the code writes the playlist address: qr_connections/&lt;device id&gt;. */
    public DatabaseReference qrReference;
    public ValueEventListener qrListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Either check can fail independently, leaving that field null.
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
        // Set even when no identity loads, in which case no code is drawn and nothing is
        // registered.
        listening = true;
        DeviceIdentity device = new IdentityProvider(requireContext()).load();
        // Without a device identity, qrReference and qrListener stay null, so stopListening only
        // clears the flag.
        if (device != null) {
            ImageView qrCode = rootView.findViewById(R.id.ivQRCodeOverlay);
            qrCode.setImageBitmap(ConnectionMenuSlideFragment.qrBitmap(device.deviceId));
            qrReference = FirebaseDatabase.getInstance().getReference("qr_connections").child(device.deviceId);
            qrListener = new TaggedDelegate(this, 30);
            qrReference.addValueEventListener(qrListener);
        }
        return rootView;
    }

    public final void stopListening() {
        listening = false;
        // qrListener is nulled afterwards, so a second call unregisters and deletes nothing.
        if (qrReference != null && qrListener != null) {
            qrReference.removeEventListener(qrListener);
            // The node itself is deleted, not just the subscription; f_2 callbacks are attached to
            // both outcomes.
            qrReference.removeValue().addOnSuccessListener(new f_2(13)).addOnFailureListener(new f_2(14));
            qrListener = null;
        }
    }

    /** Once the address arrived, the app's logo takes the QR code's place. */
    public static void swapOverlayWithLogo(ImageView qrCode, ImageView logo) {
        // 300 ms crossfade. The code becomes GONE only once its fade ends. The logo starts at
        // alpha 0 before it is made visible, so it never flashes at full opacity.
        qrCode.animate().alpha(0f).setDuration(300).withEndAction(() -> qrCode.setVisibility(View.GONE)).start();
        logo.setAlpha(0f);
        logo.setVisibility(View.VISIBLE);
        logo.animate().alpha(1f).setDuration(300).start();
    }

    @Override
    public void onDestroyView() {
        // Stops before the view is torn down, so no listener outlives the fragment's view.
        stopListening();
        super.onDestroyView();
    }
}
