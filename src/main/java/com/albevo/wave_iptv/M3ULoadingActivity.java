/*
 * Collects a playlist source from one of three ViewPager pages and passes it on for import. load
 * reads whichever page is open. The Xtream page (index 1, shown first) needs a valid server
 * address plus a user name and password. The address page (index 2) needs a valid URL. The QR page
 * (index 0) does nothing here; its data arrives through onQRCodeDataReceived instead. Valid input
 * becomes an ImportRequest that carries targetPlaylistId and is run by UiTaskRunner kind 4. Errors
 * are shown as toasts and leave the form open. onDestroy cancels importTask if one has been set.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.albevo.wave_iptv.onboarding.OnboardingAnalytics;
import com.albevo.wave_iptv.onboarding.slides.ConnectionListener;
import com.oscar.flix.R;

import app.customgroups.FocusKeyListener;
import app.network.UrlValidator;
import app.session.SessionManager2;
import app.ui.ImportRequest;
import app.ui.M3UAuthTask;
import app.ui.PlaylistPresenter;
import app.ui.QrLoadRunnable;
import app.ui.UiTaskRunner;
import app.validation.ValidationResult;
import model.UpdateOptions;

/**
 * Loads a playlist for a profile from one of three pages (QR code, Xtream login, M3U address) and
 * opens the home screen (started after a sign-in, LoginActivity). The import runs in
 * PlaylistPresenter (UiTaskRunner kind 4) or, for a QR code, M3UAuthTask (QrLoadRunnable).
 * Extras: "user_id" the profile (default: the session's), "playlist_id" the playlist to import
 * into (default: a new one).
 */
public class M3ULoadingActivity extends BaseActivity implements ConnectionListener {

    public static int defaultState = 0;
    public static int loadState = 0;
    public static int loadingStatus = 0;
    public static int progressStep = 0;
    public static int sentinelValue = -1;

    /** The session's current playlist, for an import that names none. */
    public static final class PlaylistManager {
        /**
         * getCurrentPlaylistId reads the session on every call instead of keeping a copy, so it
         * always returns the current value.
         */
        private final SessionManager2 sessionManager;

        public PlaylistManager(SessionManager2 sessionManager) {
            this.sessionManager = sessionManager;
        }

        public long getCurrentPlaylistId() {
            return sessionManager.getPlaylistId();
        }
    }

    public AppDatabase database;
    /**
     * repository refers to the same database instance as database.
     */
    public AppDatabase repository;
    public SessionManager2 sessionManager;
    public PlaylistManager playlistManager;
    public final UpdateOptions options = new UpdateOptions();
    public OnboardingAnalytics onboardingAnalytics;
    /**
     * eventTracker refers to the same instance as onboardingAnalytics.
     */
    public OnboardingAnalytics eventTracker;
    /**
     * -1 until onCreate reads the extras.
     */
    public long userId = -1L;
    public long targetPlaylistId = -1L;
    public int importMode;
    public PlaylistPresenter importTask;
    public M3UAuthTask loadTask;
    public Button stopButton;
    public View loadingOverlay;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ViewPager viewPager;
    public QRConnectionFragment qrFragment;
    public IdFragment idFragment;
    public DirectUrlFragment directUrlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m3u_loading);
        database = AppDatabase.getInstance(getApplicationContext());
        repository = database;
        sessionManager = SessionManager2.getInstance(getApplicationContext());
        playlistManager = new PlaylistManager(sessionManager);
        onboardingAnalytics = new OnboardingAnalytics(this);
        eventTracker = onboardingAnalytics;
        // Falls back to the session's user when the extra is absent.
        userId = getIntent().getLongExtra("user_id", sessionManager.getUserId());
        // Stays -1 when the extra is absent; load copies it into the request unchanged.
        targetPlaylistId = getIntent().getLongExtra("playlist_id", -1L);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        qrFragment = new QRConnectionFragment();
        idFragment = new IdFragment();
        directUrlFragment = new DirectUrlFragment();
        viewPager = findViewById(R.id.m3uViewPager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed
        // state.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                // Position 0 is the QR page, 1 the Xtream login and 2 the M3U address.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? qrFragment : position == 1 ? idFragment : directUrlFragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the FragmentManager can return a restored page rather than
                // the one getItem built. The matching field is therefore updated to the instance
                // actually shown, so load reads the text fields of the page on screen.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (position == 0) {
                    qrFragment = (QRConnectionFragment) fragment;
                } else if (position == 1) {
                    idFragment = (IdFragment) fragment;
                } else {
                    directUrlFragment = (DirectUrlFragment) fragment;
                }
                return fragment;
            }
        });
        // Opens on the Xtream page.
        viewPager.setCurrentItem(1);
        Button loadButton = findViewById(R.id.btnLoad);
        loadButton.setOnKeyListener(new FocusKeyListener(this, 17));
        loadButton.setOnClickListener(v -> load());
    }

    /** Starts the import of what the current page holds. */
    private void load() {
        ImportRequest request;
        // The page index decides which fields are read and how they are checked.
        if (viewPager.getCurrentItem() == 1) {
            String server = idFragment.urlEditText.getText().toString().trim();
            String username = idFragment.usernameEditText.getText().toString().trim();
            String password = idFragment.passwordEditText.getText().toString().trim();
            ValidationResult check = UrlValidator.validate(server);
            // error and value are held as Object and cast to String here and below.
            if (!check.valid) {
                showError((String) check.error);
                return;
            }
            if (username.isEmpty() || password.isEmpty()) {
                // A single message names both required fields, even when only one of them is
                // empty.
                showError(getString(R.string.error_fields_required, getString(R.string.text_nom_utilisateur) + ", " + getString(R.string.text_mot_de_passe)));
                return;
            }
            // The validated address, not the raw text, is passed, and it fills two argument
            // positions. The user name also fills two.
            request = new ImportRequest(username, getString(R.string.text_id_type), (String) check.value, username, password, (String) check.value);
        } else if (viewPager.getCurrentItem() == 2) {
            ValidationResult check = UrlValidator.validate(directUrlFragment.urlEditText.getText().toString());
            if (!check.valid) {
                showError((String) check.error);
                return;
            }
            String url = (String) check.value;
            // The URL's host becomes the name. Uri.getHost returns null for a URL without a host.
            request = new ImportRequest(android.net.Uri.parse(url).getHost(), getString(R.string.text_m3u_type), url, null, null, null);
        } else {
            // The QR page starts nothing from this button.
            return;
        }
        request.playlistId = targetPlaylistId;
        // Only pages 1 and 2 reach this point, so the label is "xtream" for page 1 and "url" for
        // page 2.
        eventTracker.trackStart(viewPager.getCurrentItem() == 1 ? "xtream" : "url");
        new UiTaskRunner(this, request, 4).run();
    }

    /** Back to the pages after a failed or stopped import. */
    public final void showForm() {
        // Hides the loading modal and shows the form card again. The stop button is hidden only if
        // it has been assigned.
        findViewById(R.id.loadingModal).setVisibility(View.GONE);
        findViewById(R.id.mainCard).setVisibility(View.VISIBLE);
        if (stopButton != null) {
            stopButton.setVisibility(View.GONE);
        }
    }

    public final void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionSelected(String method) {
        eventTracker.trackConnectionMethod(method);
    }

    @Override
    public void onConnectionFailed(String error) {
        showError(error);
    }

    @Override
    public void onQRCodeDataReceived(String url, String epgUrl) {
        // This callback may arrive on another thread, so the load is handed to the UI thread.
        runOnUiThread(new QrLoadRunnable(this, url, 1));
    }

    @Override
    protected void onDestroy() {
        // importTask is null when no import has been assigned to it.
        if (importTask != null) {
            importTask.cancel();
        }
        super.onDestroy();
    }
}
