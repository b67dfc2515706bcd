package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.oscar.flix.R;

import app.ui.DataHolder;
import billing.RedeemState;
import core.CloudFunctionsClient;
import app.network.DeviceIdentity;
import device.IdentityProvider;
import errors.RedeemError;
import redeem.RedeemClient;

import java.util.Map;

/**
 * The premium state of this device. Premium comes only from the licence backend: a redeemed code
 * it accepts, a trial it grants, or a linked code it confirms again. The answers are kept in
 * "SubscriptionPrefs" and published as LiveData.
 */
public final class BillingManager {
    private static volatile BillingManager instance;

    public final Context context;
    public final SharedPreferences preferences;
    public final MutableLiveData<Boolean> premiumActive;
    /** Messages for the user: redeem, verification and revocation outcomes. */
    public final MutableLiveData<String> statusMessage = new MutableLiveData<>();
    public final MutableLiveData<RedeemState> redeemState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> revokeInProgress = new MutableLiveData<>(false);
    /** The store product behind the premium state; no store purchase is offered on these devices. */
    public final MutableLiveData<String> activeProductId = new MutableLiveData<>();
    public final IdentityProvider identityProvider;
    public DeviceIdentity identity;
    public RedeemClient redeemClient = new RedeemClient();
    public final CloudFunctionsClient functionsClient = new CloudFunctionsClient();

    private BillingManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE);
        this.identityProvider = new IdentityProvider(context);
        this.premiumActive = new MutableLiveData<>(isPremium());
    }

    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    Context app = context.getApplicationContext();
                    instance = new BillingManager(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    /** Premium while the backend's grant holds: for life, or until its expiry date. */
    public boolean isPremium() {
        if (!preferences.getBoolean("remotePremiumActive", false)) return false;
        if (preferences.getBoolean("isLifetimePremium", false)) return true;
        return preferences.getLong("subscriptionExpiryDateMillis", -1L) > System.currentTimeMillis();
    }

    public boolean isTrialAvailable() {
        return !preferences.getBoolean("trialUsed", false);
    }

    /**
     * Asks the licence backend for the one-time trial; its answer, granted or refused, marks the
     * trial used. Throws with the backend's reason when it refuses; a granted trial makes the
     * device premium until its end.
     */
    public void activateTrial() {
        DeviceIdentity device = identity();
        if (device == null) throw new IllegalStateException("identity_unavailable");
        RedeemError refusal = redeemClient.activateTrial(device);
        preferences.edit().putBoolean("trialUsed", true).apply();
        if (refusal != null) {
            throw new IllegalStateException(refusal.message != null ? refusal.message : String.valueOf(refusal.kind));
        }
    }

    /** Checks the linked code with the backend again; without one, republishes the state. */
    public void refresh() {
        String code = getLinkedCode();
        DeviceIdentity device = identity();
        if (code == null || device == null) {
            premiumActive.postValue(isPremium());
            return;
        }
        redeemClient.verify(code, device, new DataHolder(this, null, code));
    }

    public String getLinkedCode() {
        return preferences.getString("remotePremiumAccessCode", null);
    }

    /** The short hash of this device, once its identity is loaded. */
    public static String getDeviceHash() {
        BillingManager manager = instance;
        DeviceIdentity device = manager != null ? manager.identity() : null;
        return device != null ? device.deviceHash : null;
    }

    /** The signed-in account's uid, or null. */
    public static String currentUserUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    private DeviceIdentity identity() {
        if (identity == null) identity = identityProvider.load();
        return identity;
    }

    /** Drops the backend's grant on this device. */
    public void clearPremium(boolean forgetCode) {
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("remotePremiumActive", false)
                .remove("subscriptionExpiryDateMillis")
                .putBoolean("isLifetimePremium", false);
        if (forgetCode) {
            editor.remove("remotePremiumAccessCode").remove("remotePremiumOwnerUid");
        }
        editor.apply();
        premiumActive.postValue(false);
    }

    /** Keeps the grant the backend gave for code: owner, expiry or lifetime. */
    public static void handleRedeem(BillingManager manager, Map<String, Object> result, DeviceIdentity device, String code, boolean redeemed) {
        Object expiry = result.get("expiryMillis");
        Object owner = result.get("ownerUid");
        manager.preferences.edit()
                .putBoolean("remotePremiumActive", true)
                .putBoolean("isLifetimePremium", Boolean.TRUE.equals(result.get("lifetime")))
                .putLong("subscriptionExpiryDateMillis", expiry instanceof Number ? ((Number) expiry).longValue() : -1L)
                .putString("remotePremiumAccessCode", code)
                .putString("remotePremiumOwnerUid", owner != null ? owner.toString() : null)
                .commit();
        manager.premiumActive.postValue(manager.isPremium());
        if (redeemed) {
            Log.i("SubscriptionManager", "Code accepted for device " + (device != null ? device.deviceHash : "?"));
            manager.statusMessage.postValue(manager.context.getString(R.string.fire_redeem_status_success));
        }
    }

    /** A linked code confirmed again: the grant is renewed as the backend states it. */
    public static void handleVerified(BillingManager manager, Map<String, Object> result, Object adapter, String code, boolean redeemed) {
        if (manager == null) return;
        handleRedeem(manager, result, manager.identity, code, redeemed);
    }
}
