package com.albevo.wave_iptv.onboarding.slides;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.OnboardingAnalytics;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;

import app.connection.ConnectionClickHandler;
import app.connection.ConnectionStateRunnable;

/**
 * The connection slide of the onboarding: a menu of methods (QR code, Xtream login, M3U URL, cloud
 * sync, local backup), then the form of the chosen one. The URL form is the primary panel and the
 * Xtream form the secondary one (ConnectionStateRunnable); the clicks go to ConnectionClickHandler.
 */
public class ConnectionMenuSlideFragment extends Fragment {

    /** Told which connection method the user opened. */
    public interface MethodListener {
        void onMethodSelected(String method);
    }

    public AppIntroActivity introActivity;
    public MethodListener methodListener;
    public ConnectionListener listener;
    public OnboardingAnalytics onboardingAnalytics;
    /** Set while a QR code is awaited. */
    public ConnectionListener connectionStatusCallback;
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public int retryCount;
    public int reconnectAttempts;

    public View menuContainer;
    public View primaryFormPanel;
    public View secondaryFormPanel;
    public View qrSection;
    public View cloudSyncSection;
    public TextInputEditText urlInput;
    public TextInputEditText urlEpgInput;
    public TextInputEditText serverInput;
    public TextInputEditText usernameInput;
    public TextInputEditText passwordInput;
    public TextInputEditText xtreamEpgInput;
    public AppCompatEditText pairingCodeInput;
    public TextView xtreamErrorText;
    public TextView statusView;
    public TextView statusTextView;
    public TextView qrStatusText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppIntroActivity) {
            introActivity = (AppIntroActivity) context;
            onboardingAnalytics = introActivity.eventLogger;
        }
        if (context instanceof MethodListener) {
            methodListener = (MethodListener) context;
        }
        if (context instanceof ConnectionListener) {
            listener = (ConnectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slide_connection_menu, container, false);
        menuContainer = view.findViewById(R.id.connectionMenuContainer);
        primaryFormPanel = view.findViewById(R.id.urlFormPanel);
        secondaryFormPanel = view.findViewById(R.id.xtreamFormPanel);
        qrSection = view.findViewById(R.id.qrSection);
        cloudSyncSection = view.findViewById(R.id.cloudSyncSection);
        urlInput = view.findViewById(R.id.etConnectionUrl);
        urlEpgInput = view.findViewById(R.id.etConnectionUrlEpg);
        serverInput = view.findViewById(R.id.etXtreamServer);
        usernameInput = view.findViewById(R.id.etXtreamUsername);
        passwordInput = view.findViewById(R.id.etXtreamPassword);
        xtreamEpgInput = view.findViewById(R.id.etXtreamEpg);
        pairingCodeInput = view.findViewById(R.id.etPairingCode);
        xtreamErrorText = view.findViewById(R.id.tvXtreamError);
        statusView = view.findViewById(R.id.tvConnectionStatus);
        statusTextView = statusView;
        qrStatusText = view.findViewById(R.id.tvQrStatus);

        view.findViewById(R.id.btnMethodQr).setOnClickListener(new ConnectionClickHandler(this, 2));
        view.findViewById(R.id.btnMethodXtream).setOnClickListener(new ConnectionClickHandler(this, 3));
        view.findViewById(R.id.btnMethodUrl).setOnClickListener(new ConnectionClickHandler(this, 4));
        view.findViewById(R.id.btnMethodCloudSync).setOnClickListener(new ConnectionClickHandler(this, 5));
        view.findViewById(R.id.btnMethodBackupRestore).setOnClickListener(new ConnectionClickHandler(this, 6));
        view.findViewById(R.id.btnUrlSubmit).setOnClickListener(new ConnectionClickHandler(this, 7));
        view.findViewById(R.id.btnXtreamSubmit).setOnClickListener(new ConnectionClickHandler(this, 8));
        view.findViewById(R.id.btnPairingConfirm).setOnClickListener(new ConnectionClickHandler(this, 0));
        view.findViewById(R.id.btnUrlBack).setOnClickListener(v -> new ConnectionStateRunnable(this, 0).run());
        view.findViewById(R.id.btnXtreamBack).setOnClickListener(v -> new ConnectionStateRunnable(this, 1).run());
        view.findViewById(R.id.btnQrBack).setOnClickListener(v -> {
            stopQrListener();
            showMenu();
        });
        view.findViewById(R.id.btnCloudSyncBack).setOnClickListener(v -> showMenu());
        return view;
    }

    public final void showMenu() {
        primaryFormPanel.setVisibility(View.GONE);
        secondaryFormPanel.setVisibility(View.GONE);
        qrSection.setVisibility(View.GONE);
        cloudSyncSection.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        menuContainer.requestFocus();
    }

    public final void showUrlForm() {
        new ConnectionStateRunnable(this, 4).run();
        urlInput.requestFocus();
    }

    public final void showXtreamForm() {
        xtreamErrorText.setVisibility(View.GONE);
        new ConnectionStateRunnable(this, 3).run();
        serverInput.requestFocus();
    }

    /** The QR section waits for the playlist address sent from a phone. */
    public final void showQrSection() {
        menuContainer.setVisibility(View.GONE);
        qrSection.setVisibility(View.VISIBLE);
        startQrListener();
    }

    public final void showCloudSyncSection() {
        menuContainer.setVisibility(View.GONE);
        cloudSyncSection.setVisibility(View.VISIBLE);
    }

    public final void startQrListener() {
        connectionStatusCallback = listener;
        qrStatusText.setText(R.string.qr_status_waiting);
    }

    public final void stopQrListener() {
        connectionStatusCallback = null;
    }

    /** The QR timeout dialog's "Correct" button: back to the QR section, waiting again. */
    public final void confirmSelection() {
        retryCount = 0;
        reconnectAttempts = 0;
        showQrSection();
    }

    public final void showXtreamError(String message) {
        xtreamErrorText.setText(message);
        xtreamErrorText.setVisibility(View.VISIBLE);
    }

    /** A line under the forms telling how the connection goes. */
    public final void showStatus(String message, boolean success) {
        if (statusView != null) {
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public static void clearError(EditText field) {
        if (field == null) {
            return;
        }
        TextInputLayout layout = findLayout(field);
        if (layout != null) {
            layout.setError(null);
        } else {
            field.setError(null);
        }
    }

    public static void showFieldError(EditText field, String message) {
        TextInputLayout layout = findLayout(field);
        if (layout != null) {
            layout.setError(message);
        } else {
            field.setError(message);
        }
        field.requestFocus();
    }

    private static TextInputLayout findLayout(View field) {
        for (android.view.ViewParent parent = field.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        stopQrListener();
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
