/*
 * Tests the premium gates in AppUtils, using the test application's BillingManager. The calls
 * array counts how often the guarded action ran and how often premium was denied. The tests also
 * inspect the overlay that a gate adds to a SubscriptionActivity's window. The before and after
 * methods both clear billing preferences and premium and then idle the main looper, so each test
 * starts as a free user; the after method also restores the default RedeemClient and removes the
 * overlay. One test swaps in PayingClient to grant premium by redeeming a code, and another goes
 * through a refused trial to the subscription screen.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;
import com.oscar.flix.R;

import app.billing.BillingManager;
import app.network.DeviceIdentity;
import billing.RedeemListener;
import redeem.RedeemClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The premium gates refuse a free user and open once the backend grants premium. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    private final BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * calls[0] counts runs of the guarded action, and calls[1] counts premium denials.
     */
    private final int[] calls = new int[2];
    private final PremiumActionListener action = new PremiumActionListener() {
        @Override public void onActionClick() { calls[0]++; }
        @Override public void onPremiumDenied() { calls[1]++; }
    };
    private SubscriptionActivity activity;

    /** A licence backend that accepts every code for life: set by this test alone. */
    static final class PayingClient extends RedeemClient {
        @Override
        public void redeem(String code, DeviceIdentity identity, RedeemListener callback) {
            // Calls the callback at once, on the caller's thread, with a map whose lifetime entry
            // is true.
            callback.onRedeemed(Collections.singletonMap("lifetime", true));
        }
    }

    @Before
    public void freeUser() {
        billing.preferences.edit().clear().commit();
        billing.clearPremium(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // The paying client was set on the shared BillingManager, so it is replaced here to keep
        // it out of later tests.
        billing.redeemClient = new RedeemClient();
        billing.preferences.edit().clear().commit();
        billing.clearPremium(true);
        shadowOf(Looper.getMainLooper()).idle();
        AppUtils.removePremiumOverlay();
    }

    private View overlay(int id) {
        // Returns null once the overlay is gone, which is how the tests check that it was removed.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void freeUserGetsThePremiumMessageInsteadOfTheAction() {
        AppUtils.runGuarded(activity, "historique", action);
        assertEquals(0, calls[0]);
        assertEquals(activity.getString(R.string.premium_feature_required, "historique"),
                ((TextView) overlay(R.id.premiumOverlayMessage)).getText().toString());
        // "See Premium" offers the one-time trial first.
        overlay(R.id.premiumOverlayOffers).performClick();
        // Pressing the offers button counts as one denial and takes the overlay away.
        assertEquals(1, calls[1]);
        assertNull(overlay(R.id.premiumOverlayMessage));
        assertEquals(PremiumTrialPresentationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // showPremiumGate shows the gate directly; closing it counts as a second denial and starts
        // no activity.
        AppUtils.showPremiumGate(activity, "reorder", action);
        overlay(R.id.premiumOverlayClose).performClick();
        assertEquals(0, calls[0]);
        assertEquals(2, calls[1]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void redeemedCodeFromAPayingBackendOpensTheGate() {
        billing.redeemClient = new PayingClient();
        // Lower case and a hyphen are accepted: the code is stored as ABCD1234, upper-cased and
        // with the hyphen removed.
        activity.redeemCodeInput.setText("abcd-1234");
        activity.redeemButton.performClick();
        // Idling lets the redeem result reach the billing state and the screen before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ABCD1234", billing.getLinkedCode());
        assertEquals(activity.getString(R.string.ui_formule_premium), activity.statusHeader.getText().toString());

        // With premium granted, requirePremium runs the action at once and adds no overlay.
        AppUtils.requirePremium(activity, "historique", action);
        assertEquals(1, calls[0]);
        assertNull(overlay(R.id.premiumOverlayMessage));
    }

    @Test
    public void afterARefusedTrialSeePremiumOpensTheSubscriptionScreen() {
        AppUtils.runGuarded(activity, "historique", action);
        overlay(R.id.premiumOverlayOffers).performClick();
        // The trial screen is built from the intent that the first offers click started.
        PremiumTrialPresentationActivity trial = Robolectric.buildActivity(PremiumTrialPresentationActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Three Next presses go through the presentation to the activation attempt, which is
        // refused under the default RedeemClient, as the toast shows.
        for (int page = 0; page < 3; page++) {
            trial.nextButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Erreur lors de l'activation du test : trial refused by the licence server", ShadowToast.getTextOfLatestToast());

        // After the refused trial, the same offers button starts SubscriptionActivity instead of
        // the trial.
        AppUtils.runGuarded(activity, "historique", action);
        overlay(R.id.premiumOverlayOffers).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        SubscriptionActivity offers = Robolectric.buildActivity(SubscriptionActivity.class, next).setup().get();
        // The default client does not find this code, so the status shows the not-found message
        // and the user stays free.
        offers.redeemCodeInput.setText("AB12-CD34");
        offers.redeemButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(offers.getString(R.string.fire_redeem_status_error_not_found), offers.redeemStatusText.getText().toString());
        assertFalse(billing.isPremium());
    }
}
