/*
 * Drives a connection-test screen. onCreateView binds the status views, wires the test button to a
 * click listener and makes sure a single-thread executor is ready for background work.
 * getNetworkType names the current network by its transport. When the view goes, the main-looper
 * Handler is cleared and the view references are dropped, while the executor lasts until the
 * fragment itself is destroyed.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.datepicker.l_2;
import com.oscar.flix.R;

import app.net.ApiCredentials;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionTestFragment extends Fragment {

    public TextView networkStatusText, serverStatusText;
    public TextView authStatusText, expirationStatusText, statusText;
    public Button testButton;
    public ProgressBar progressBar;
    public LinearLayout resultsLayout;
    public ApiCredentials testRunner;
    public ExecutorService executor;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_test, container, false);
        statusText = view.findViewById(R.id.tvConnectionStatus);
        testButton = view.findViewById(R.id.btnTestConnection);
        progressBar = view.findViewById(R.id.progressTest);
        resultsLayout = view.findViewById(R.id.layoutTestResults);
        networkStatusText = view.findViewById(R.id.tvNetworkStatus);
        serverStatusText = view.findViewById(R.id.tvServerStatus);
        authStatusText = view.findViewById(R.id.tvAuthStatus);
        expirationStatusText = view.findViewById(R.id.tvExpirationStatus);
        testButton.setOnClickListener(new l_2(this, 3));
        // The executor is reused across view recreations and rebuilt only when it is absent or
        // already shut down.
        if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        return view;
    }

    /**
     * Checks transports in the order cellular, Wi-Fi, Ethernet, so a network reporting both
     * cellular and Wi-Fi is labelled cellular. With no capabilities, or none of these transports,
     * it returns R.string.ui_aucun.
     */
    public final String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) requireContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    return getString(R.string.str0e46);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    return getString(R.string.ui_wifi);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    return getString(R.string.ui_ethernet);
            }
        }
        return getString(R.string.ui_aucun);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but accepts no new ones.
        if (executor != null) executor.shutdown();
    }

    @Override
    public final void onDestroyView() {
        // A null token removes every pending callback and message, so nothing posted earlier runs
        // after the views below are released.
        mainHandler.removeCallbacksAndMessages(null);
        statusText = null;
        testButton = null;
        progressBar = null;
        resultsLayout = null;
        networkStatusText = null;
        serverStatusText = null;
        authStatusText = null;
        expirationStatusText = null;
        super.onDestroyView();
    }
}
