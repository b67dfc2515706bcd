/*
 * Runs the onboarding connection slide by showing either the method menu or one section at a time
 * (URL form, Xtream form, QR wait, cloud sync), switching between them through view visibility.
 * Button clicks go to ConnectionClickHandler and some panel switches go to
 * ConnectionStateRunnable; each is built with this fragment and a case number, and both reach the
 * fragment through its public fields and methods. The QR path draws the device id as a QR code,
 * clears and then watches that device's node under qr_connections, and arms a five-minute timeout
 * on the main-thread handler. stopQrListener takes down the timeout and the database listener, and
 * it must run before the view is destroyed. Cloud sync progress reaches the status views through
 * CloudSyncViewModel LiveData.
 */
package com.albevo.wave_iptv.onboarding.slides;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.OnboardingAnalytics;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.util.f_2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.oscar.flix.R;

import java.text.DateFormat;
import java.util.Date;

import app.connection.CloudSyncObserver;
import app.connection.ConnectionClickHandler;
import app.connection.ConnectionStateRunnable;
import app.listener.ListenerAdapter;
import app.network.DeviceIdentity;
import device.IdentityProvider;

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

    /**
     * Set only when the host is an AppIntroActivity; with any other host this and
     * onboardingAnalytics stay null.
     */
    public AppIntroActivity introActivity;
    public MethodListener methodListener;
    public ConnectionListener listener;
    public OnboardingAnalytics onboardingAnalytics;
    /** Set while a QR code is awaited. */
    public ConnectionListener connectionStatusCallback;
    /**
     * Bound to the main looper so that qrTimeout runs on the UI thread. onDestroyView drops every
     * message still pending on this handler.
     */
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * This and reconnectAttempts are reset to 0 by confirmSelection when the user starts the QR
     * wait again.
     */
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

    /** Cloud sync pairing: the code typed here is confirmed through the view model. */
    public CloudSyncViewModel cloudSyncViewModel;
    /**
     * Loaded in onCreateView and may be null; startQrListener then shows the waiting text but no
     * QR code, listener or timeout.
     */
    public DeviceIdentity deviceIdentity;
    public TextView cloudSyncStatusText;
    public ProgressBar cloudSyncProgress;
    /** Views of a sync result panel (CloudSyncObserver type 0); this slide has none. */
    public View syncPromptView;
    public View syncResultView;
    public View syncProgressView;
    public View syncErrorView;
    /**
     * QR code: a phone scans this device's id and writes the playlist address under
     * qr_connections/&lt;id&gt; in the Realtime Database, where ListenerAdapter waits for it.
     */
    public ImageView qrCodeImage;
    /**
     * Still holds the last node after stopQrListener, while qrListener is cleared; stopQrListener
     * checks both, so a second stop makes no database calls.
     */
    public DatabaseReference qrReference;
    public ValueEventListener qrListener;
    /**
     * One instance is created with the fragment and reused, so removeCallbacks can always find the
     * same Runnable it posted.
     */
    public final Runnable qrTimeout = new ConnectionStateRunnable(this, 2);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each interface is checked on its own, so a host may implement any subset; fields for the
        // others stay null.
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
        // statusTextView and statusView refer to the same TextView.
        statusTextView = statusView;
        qrStatusText = view.findViewById(R.id.tvQrStatus);
        qrCodeImage = view.findViewById(R.id.ivConnectionQrCode);
        cloudSyncStatusText = view.findViewById(R.id.tvCloudSyncStatus);
        cloudSyncProgress = view.findViewById(R.id.progressCloudSync);
        // The identity must be loaded before the QR section can draw the code or build the
        // database path.
        deviceIdentity = new IdentityProvider(requireContext()).load();
        // Scoped to this fragment, so pairing state survives the view being rebuilt.
        cloudSyncViewModel = new ViewModelProvider(this).get(CloudSyncViewModel.class);
        // Observers are tied to the view lifecycle, so they are removed in onDestroyView and are
        // not added twice when the view is recreated.
        cloudSyncViewModel.pairingState.observe(getViewLifecycleOwner(), new CloudSyncObserver(this, 1));
        cloudSyncViewModel.syncResult.observe(getViewLifecycleOwner(), new CloudSyncObserver(this, 0));
        cloudSyncViewModel.errorMessage.observe(getViewLifecycleOwner(), message -> {
            // A null message is ignored, so clearing the error keeps the last text on screen.
            if (message != null) {
                cloudSyncStatusText.setText(message);
            }
        });
        view.findViewById(R.id.btnCloudSyncSignIn).setOnClickListener(new ConnectionClickHandler(this, 1));

        // Each method button gets its own ConnectionClickHandler case number; what each case does
        // lives in that handler.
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
        // The QR listener is stopped before going back, so the database listener and the timeout
        // do not outlive the section.
        view.findViewById(R.id.btnQrBack).setOnClickListener(v -> {
            stopQrListener();
            showMenu();
        });
        // The cloud sync section holds nothing that needs releasing, so going back only shows the
        // menu.
        view.findViewById(R.id.btnCloudSyncBack).setOnClickListener(v -> showMenu());
        return view;
    }

    public final void showMenu() {
        // All four sections are hidden, whichever was open, so the menu is the only visible part.
        primaryFormPanel.setVisibility(View.GONE);
        secondaryFormPanel.setVisibility(View.GONE);
        qrSection.setVisibility(View.GONE);
        cloudSyncSection.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        // Focus is moved into the menu so keyboard or remote navigation starts there.
        menuContainer.requestFocus();
    }

    public final void showUrlForm() {
        new ConnectionStateRunnable(this, 4).run();
        // Focus lands on the first field only after the panel switch has run.
        urlInput.requestFocus();
    }

    public final void showXtreamForm() {
        // An error left from an earlier Xtream attempt is hidden before the form is shown again.
        xtreamErrorText.setVisibility(View.GONE);
        new ConnectionStateRunnable(this, 3).run();
        serverInput.requestFocus();
    }

    /** The QR section waits for the playlist address sent from a phone. */
    public final void showQrSection() {
        menuContainer.setVisibility(View.GONE);
        qrSection.setVisibility(View.VISIBLE);
        // Called from confirmSelection as well as from the menu, so each entry into the section
        // restarts the wait.
        startQrListener();
    }

    public final void showCloudSyncSection() {
        menuContainer.setVisibility(View.GONE);
        cloudSyncSection.setVisibility(View.VISIBLE);
    }

    public final void startQrListener() {
        // Set before the identity check, so the host is recorded as waiting even when no code can
        // be shown.
        connectionStatusCallback = listener;
        qrStatusText.setText(R.string.qr_status_waiting);
        if (deviceIdentity == null) {
            return;
        }
        showQrCode(deviceIdentity.deviceId);
        // The node path is qr_connections followed by the device id, which is the same text the QR
        // code carries.
        qrReference = FirebaseDatabase.getInstance().getReference("qr_connections").child(deviceIdentity.deviceId);
        // An address left from an earlier scan is dropped first, so only a new scan is taken.
        qrReference.removeValue().addOnSuccessListener(new f_2(22)).addOnFailureListener(new f_2(22));
        qrListener = new ListenerAdapter(this, 30);
        // The listener is added after the removal has been issued on the same reference.
        qrReference.addValueEventListener(qrListener);
        // Any pending timeout is removed first, so re-entering restarts a full 300000 ms window (5
        // × 60 × 1000) instead of leaving two timeouts armed.
        retryHandler.removeCallbacks(qrTimeout);
        retryHandler.postDelayed(qrTimeout, 5 * 60 * 1000L);
    }

    public final void stopQrListener() {
        // Can be called when nothing is running: removing a callback that was never posted does
        // nothing, and the null check skips the database work.
        connectionStatusCallback = null;
        retryHandler.removeCallbacks(qrTimeout);
        if (qrReference != null && qrListener != null) {
            qrReference.removeEventListener(qrListener);
            // The node is deleted on leaving, so an address written during this wait is not left
            // behind for the next one.
            qrReference.removeValue().addOnSuccessListener(new f_2(20)).addOnFailureListener(new f_2(21));
        }
        qrListener = null;
    }

    private void showQrCode(String content) {
        // The image view may not be in the layout, since findViewById returns null when the id is
        // absent.
        if (qrCodeImage != null) {
            qrCodeImage.setImageBitmap(qrBitmap(content));
        }
    }

    /** A QR code of the text (black on white), or null when it can't be encoded. */
    public static Bitmap qrBitmap(String content) {
        try {
            // The requested 256×256 size matches the bitmap and both loops, so every pixel is read
            // from the matrix.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 256, 256);
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 256; x++) {
                for (int y = 0; y < 256; y++) {
                    // Dark modules become opaque black (0xFF000000) and all others opaque white
                    // (0xFFFFFFFF), one setPixel call per pixel, 65536 in all.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure while encoding or building the bitmap gives null instead of throwing.
            return null;
        }
    }

    /** A detail of a sync session: a time as a date, anything else as text. */
    public final String formatDetail(Object detail) {
        if (detail == null) {
            return "-";
        }
        // Only a Long above 100,000,000,000 is treated as milliseconds since the epoch;
        // 1,700,000,000,000 becomes a date-time, while 42, or any Integer however large, is
        // printed as text.
        if (detail instanceof Long && (Long) detail > 100_000_000_000L) {
            // Uses the default locale's date-time style.
            return DateFormat.getDateTimeInstance().format(new Date((Long) detail));
        }
        return String.valueOf(detail);
    }

    /** The QR timeout dialog's "Correct" button: back to the QR section, waiting again. */
    public final void confirmSelection() {
        retryCount = 0;
        reconnectAttempts = 0;
        // showQrSection starts the database listener and the five-minute timeout again.
        showQrSection();
    }

    public final void showXtreamError(String message) {
        xtreamErrorText.setText(message);
        xtreamErrorText.setVisibility(View.VISIBLE);
    }

    /** A line under the forms telling how the connection goes. */
    public final void showStatus(String message, boolean success) {
        // Skipped when the layout has no tvConnectionStatus view.
        if (statusView != null) {
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public static void clearError(EditText field) {
        // A null field is accepted here but not in showFieldError, which reads the field's parent
        // straight away.
        if (field == null) {
            return;
        }
        // An enclosing TextInputLayout shows the error below the field; a bare EditText gets its
        // own error popup instead.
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
        // The failing field takes focus, so the user lands on what needs fixing.
        field.requestFocus();
    }

    private static TextInputLayout findLayout(View field) {
        // Every ancestor is checked, not only the direct parent, so a field inside intermediate
        // containers still finds its layout; the nearest one is used.
        for (android.view.ViewParent parent = field.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // The QR wait is torn down before the views go away; the next line also drops anything
        // else still posted on retryHandler.
        stopQrListener();
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
