/*
 * Checks that a free user stays free on two premium screens. Before each test, freeUser clears the
 * billing preferences and premium status, so both tests start free. In one test,
 * SubscriptionActivity receives the same code seven times: the first six give the not-found
 * message and the seventh gives the cooldown message. In the other,
 * PremiumTrialPresentationActivity is paged to its last page, and pressing start must end in a
 * refusal toast with the activity still open.
 */
package com.albevo.wave_iptv.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oscar.flix.R;

import app.billing.BillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The licence stand-in refuses codes and the trial; the user stays free. */
@RunWith(RobolectricTestRunner.class)
public class PremiumRefusalTest {
    /**
     * This is the instance whose state freeUser resets and whose premium and trial flags the tests
     * assert at the end.
     */
    private final BillingManager billing = BillingManager.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void freeUser() {
        billing.preferences.edit().clear().commit();
        billing.clearPremium(true);
        // Runs whatever the reset posted to the main looper before any screen is built.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void redeemedCodeIsRefusedAndSixRefusalsLockTheField() {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals(activity.getString(R.string.ui_formule_gratuite), activity.statusHeader.getText().toString());
        // Each of the six attempts must give the not-found text. The seventh, below with the same
        // code, must give the cooldown text instead.
        for (int attempt = 1; attempt <= 6; attempt++) {
            activity.redeemCodeInput.setText("AB12-CD34");
            activity.redeemButton.performClick();
            idle();
            assertEquals(activity.getString(R.string.fire_redeem_status_error_not_found),
                    activity.redeemStatusText.getText().toString());
        }
        activity.redeemCodeInput.setText("AB12-CD34");
        activity.redeemButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.fire_redeem_status_error_cooldown),
                activity.redeemStatusText.getText().toString());
        assertFalse(billing.isPremium());
    }

    @Test
    public void trialPitchPagesThroughAndItsActivationIsRefused() {
        PremiumTrialPresentationActivity activity =
                Robolectric.buildActivity(PremiumTrialPresentationActivity.class).setup().get();
        activity.nextButton.performClick();
        idle();
        activity.nextButton.performClick();
        idle();
        // Two Next presses from page 0 reach page 2, where the button now reads as the trial start
        // button.
        assertEquals(2, activity.currentPage);
        assertEquals(activity.getString(R.string.trial_start_button), activity.nextButton.getText().toString());

        activity.nextButton.performClick();
        idle();
        // The refusal is matched by a fixed English substring of the toast, not by a string
        // resource.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("trial refused by the licence server"));
        assertFalse(activity.isFinishing());
        assertFalse(billing.isPremium());
        assertFalse(billing.isTrialAvailable());
    }
}
