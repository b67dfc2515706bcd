package com.albevo.wave_iptv.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;
import com.oscar.flix.R;

import app.network.DeviceIdentity;
import device.IdentityProvider;

/**
 * The cloud sync screen: sends this device's playlists, with their favourites and history, to a
 * new sync session and shows the code to enter on the other device.
 */
public class CloudSyncFragment extends Fragment {
    public CloudSyncViewModel viewModel;
    public TextView statusText;
    public TextView codeText;
    public ProgressBar progress;
    public Button startButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_sync, container, false);
        statusText = view.findViewById(R.id.tvCloudSyncStatus);
        codeText = view.findViewById(R.id.tvCloudSyncCode);
        progress = view.findViewById(R.id.progressCloudSync);
        startButton = view.findViewById(R.id.btnCloudSyncStart);
        viewModel = new ViewModelProvider(this).get(CloudSyncViewModel.class);
        startButton.setOnClickListener(v -> startExport());
        viewModel.pairingState.observe(getViewLifecycleOwner(), state -> {
            if (state == null) return;
            progress.setVisibility(state.status == 2 ? View.VISIBLE : View.GONE);
            startButton.setEnabled(state.status != 2);
            if (state.status == 2) {
                statusText.setText(R.string.cloud_sync_loading);
            } else if (state.status == 4) {
                statusText.setText(CloudSyncViewModel.messageRes(state.error));
            }
        });
        viewModel.syncResult.observe(getViewLifecycleOwner(), result -> {
            if (result == null) return;
            codeText.setText(result.code);
            codeText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.cloud_sync_export_done, result.playlistCount));
        });
        viewModel.errorMessage.observe(getViewLifecycleOwner(), message -> {
            if (message != null) statusText.setText(message);
        });
        startButton.requestFocus();
        return view;
    }

    public final void startExport() {
        DeviceIdentity device = new IdentityProvider(requireContext()).load();
        if (device == null) {
            statusText.setText(R.string.cloud_sync_error_generic);
            return;
        }
        viewModel.startExport(device.deviceId, device.deviceInfo);
    }
}
