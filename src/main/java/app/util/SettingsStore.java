package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The player and search settings kept in "IPTVPrefs", with the recent search keywords as
 * LiveData. An instance built with a kind is instead the films screen's guarded favourites action.
 */
public final class SettingsStore implements PremiumActionListener {
    private static volatile SettingsStore instance;

    public final SharedPreferences prefs;
    /** The recent search keywords ("search_keywords"). */
    public final MutableLiveData<List<String>> keywords;

    public final int kind;
    public final Object target;
    public final View view;

    private SettingsStore(Context context) {
        this.prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        this.kind = -1;
        this.target = null;
        this.view = null;
        this.keywords = new MutableLiveData<>(new ArrayList<>(prefs.getStringSet("search_keywords", new HashSet<>())));
    }

    public SettingsStore(Object target, View view, int kind) {
        this.prefs = null;
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.keywords = null;
    }

    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return instance;
    }

    /** Remembers a search among the recent keywords and republishes them. */
    public void saveSearchQuery(String query) {
        HashSet<String> updated = new HashSet<>(prefs.getStringSet("search_keywords", new HashSet<>()));
        updated.add(query);
        prefs.edit().putStringSet("search_keywords", updated).apply();
        keywords.postValue(new ArrayList<>(updated));
    }

    public boolean isAutoResolutionEnabled() {
        return prefs.getBoolean("auto_resolution_enabled", false);
    }

    /** 0 is off; any other value switches the display to the content's frame rate. */
    public int getAutoFrameRateMode() {
        return prefs.getInt("auto_frame_rate_mode", 0);
    }

    public void setAutoFrameRateMode(int mode) {
        prefs.edit().putInt("auto_frame_rate_mode", mode).apply();
    }

    public void setPassthroughEnabled(boolean enabled) {
        prefs.edit().putBoolean("audio_passthrough_enabled", enabled).apply();
    }

    /** Kind 11: the films screen's favourites, once the premium gate lets them through. */
    @Override
    public void onActionClick() {
        if (kind == 11) {
            FilmsActivity activity = (FilmsActivity) target;
            activity.drawerReturnFocusView = view;
            view.requestFocus();
            activity.showFavorites();
        }
    }
}
