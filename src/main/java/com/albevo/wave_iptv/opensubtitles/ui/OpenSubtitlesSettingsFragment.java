package com.albevo.wave_iptv.opensubtitles.ui;

import androidx.fragment.app.Fragment;

/**
 * OpenSubtitles account and language settings, opened from the preferences page
 * (SettingsActivity.openSubtitlesSettings). Its screen belongs to the OpenSubtitles work (issue 19).
 */
public class OpenSubtitlesSettingsFragment extends Fragment {
}
