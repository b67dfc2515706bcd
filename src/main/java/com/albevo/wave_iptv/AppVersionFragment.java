package com.albevo.wave_iptv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.AppVersionTask;

/**
 * "App version" section: the installed version, a check against the update manifest named by the
 * "app_update_url" setting ({"versionCode", "versionName", "url"}), and the download of a newer
 * package with its progress.
 */
public class AppVersionFragment extends Fragment {

    public TextView versionText, statusText;
    public Button checkUpdateButton, downloadButton;
    public ProgressBar progressBar;
    public boolean downloadInProgress;
    public String downloadUrl;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_version, container, false);
        versionText = view.findViewById(R.id.tvAppVersion);
        statusText = view.findViewById(R.id.tvAppVersionStatus);
        progressBar = view.findViewById(R.id.progressAppVersion);
        checkUpdateButton = view.findViewById(R.id.btnCheckUpdate);
        downloadButton = view.findViewById(R.id.btnDownloadUpdate);
        versionText.setText(getString(R.string.settings_installed_version, installedVersionName(), installedVersionCode()));
        checkUpdateButton.setOnClickListener(v -> checkForUpdate());
        downloadButton.setOnClickListener(v -> downloadUpdate());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    public final String installedVersionName() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "?";
    }

    public final long installedVersionCode() {
        PackageInfo info = packageInfo();
        return info != null ? info.getLongVersionCode() : 0L;
    }

    private PackageInfo packageInfo() {
        Context context = getContext();
        if (context == null) return null;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Reads the update manifest off the main thread; kind 0 reports a failure, kind 3 ends the check. */
    public final void checkForUpdate() {
        String manifestUrl = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                .getString("app_update_url", "");
        checkUpdateButton.setEnabled(false);
        showProgress(0, true, true);
        setStatusText(getString(R.string.settings_checking_update));
        long installed = installedVersionCode();
        executor.execute(() -> {
            try {
                if (manifestUrl == null || manifestUrl.isEmpty()) throw new IllegalStateException("no update source");
                JSONObject manifest = new JSONObject(readText(manifestUrl));
                long latest = manifest.optLong("versionCode", 0L);
                String name = manifest.optString("versionName", String.valueOf(latest));
                String url = manifest.optString("url", "");
                handler.post(() -> {
                    if (!isAdded()) return;
                    if (latest > installed && !url.isEmpty()) {
                        downloadUrl = url;
                        setStatusText(getString(R.string.settings_update_available, name));
                        downloadButton.setVisibility(View.VISIBLE);
                    } else {
                        setStatusText(getString(R.string.settings_up_to_date));
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (isAdded()) new AppVersionTask(this, 0).run();
                });
            }
            handler.post(() -> {
                if (isAdded()) new AppVersionTask(this, 3).run();
            });
        });
    }

    /** Downloads the package into the app's cache; progress arrives through setProgress. */
    public final void downloadUpdate() {
        if (downloadInProgress || downloadUrl == null) return;
        downloadInProgress = true;
        downloadButton.setEnabled(false);
        File target = new File(requireContext().getCacheDir(), "update.apk");
        String url = downloadUrl;
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            handler.post(new androidx.media3.exoplayer.audio.DispatchRunnable(this, percent, 4));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                handler.post(() -> {
                    if (isAdded()) setStatusText(getString(R.string.settings_download_done, target.getAbsolutePath()));
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (isAdded()) new AppVersionTask(this, 2).run();
                });
            }
            handler.post(() -> {
                if (isAdded()) new AppVersionTask(this, 1).run();
            });
        });
    }

    private static String readText(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) sb.append(new String(buffer, 0, read, "UTF-8"));
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** Shows or hides the bar; indeterminate while the size of the work is unknown. */
    public final void showProgress(int progress, boolean visible, boolean indeterminate) {
        if (progressBar == null) return;
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setProgress(progress);
    }

    public final void setProgress(int progress, boolean visible, boolean indeterminate) {
        showProgress(progress, visible, indeterminate);
    }

    public final void setStatusText(String text) {
        if (statusText != null) statusText.setText(text);
    }
}
