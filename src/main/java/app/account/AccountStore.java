package app.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cloud account this device works for, kept once a sync session gave one (its owner).
 */
public final class AccountStore {
    private final SharedPreferences prefs;

    public AccountStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloud_sync_account", Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    public void setUserId(String userId) {
        prefs.edit().putString("userId", userId).apply();
    }
}
