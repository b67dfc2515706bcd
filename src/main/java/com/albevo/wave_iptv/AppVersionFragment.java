package com.albevo.wave_iptv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import app.ui.AppVersionTask;

/**
 * "App version" section: the installed version and the update check. The download button, its
 * progress (DispatchRunnable kind 4) and its end (AppVersionTask kinds 1, 2) have no source to
 * download from, so the button stays hidden.
 */
public class AppVersionFragment extends Fragment {

    public TextView versionText, statusText;
    public Button checkUpdateButton, downloadButton;
    public ProgressBar progressBar;
    public boolean downloadInProgress;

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
        return view;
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

    /**
     * Nothing in the app names where a newer version would come from: the check ends on the version
     * error (AppVersionTask kind 0), then kind 3 gives the button back.
     */
    public final void checkForUpdate() {
        new AppVersionTask(this, 0).run();
        new AppVersionTask(this, 3).run();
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
