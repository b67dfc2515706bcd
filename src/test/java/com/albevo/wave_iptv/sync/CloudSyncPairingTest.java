/*
 * Drives the cloud-sync screens under Robolectric and checks the message each one shows. The first
 * test only checks that the host activity puts a CloudSyncFragment in its container. The other two
 * press a button and then wait in awaitText for a status view to show a refusal string. One is the
 * not-premium text after the start button on the host screen. The other is the invalid-code text
 * after a pairing code is confirmed on the intro's connection slide.
 */
package com.albevo.wave_iptv.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;
import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud-sync screen, a pairing code that no device issued, a free user's export. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncPairingTest {
    /**
     * Builds the intents and looks up each expected string, so every check compares against the
     * resources actually in use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lets the main looper run until the view shows the text (the functions answer on their own thread). */
    private static void awaitText(String expected, TextView view) throws InterruptedException {
        // The loop runs at most 100 rounds of 50 ms, so about five seconds pass before the final
        // assert fails with the text the view last held.
        for (int i = 0; i < 100 && !expected.contentEquals(view.getText()); i++) {
            Thread.sleep(50);
            // Idling runs the main-looper work queued during the sleep, which the view must get
            // through before its text can change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, view.getText().toString());
    }

    @Test
    public void theCloudSyncScreenOpensWithItsFragment() {
        CloudSyncHostActivity activity = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cloud_sync_container) instanceof CloudSyncFragment);
    }

    @Test
    public void aFreeUsersExportIsRefusedWithThePremiumMessage() throws Exception {
        CloudSyncHostActivity activity = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        CloudSyncFragment screen = (CloudSyncFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cloud_sync_container);
        screen.startButton.performClick();
        awaitText(context.getString(R.string.cloud_sync_error_not_premium), screen.statusText);
        // A refused export must also leave the pairing code hidden.
        assertEquals(View.GONE, screen.codeText.getVisibility());
    }

    @Test
    public void aWrongPairingCodeIsRefusedWithTheAppsMessage() throws Exception {
        AppIntroActivity activity = Robolectric.buildActivity(AppIntroActivity.class,
                new Intent(context, AppIntroActivity.class).putExtra("skip_welcome_slide", true)).setup().get();
        ConnectionMenuSlideFragment menu = activity.connectionFragment;
        // A device whose account was signed in before.
        menu.cloudSyncViewModel.accountStore.setUserId("owner-1");
        // The code goes straight into the input field and is confirmed through the button looked
        // up by id, as a tap would do it.
        menu.pairingCodeInput.setText("zz99zz");
        menu.requireView().findViewById(R.id.btnPairingConfirm).performClick();
        awaitText(context.getString(R.string.cloud_sync_error_invalid_code), menu.cloudSyncStatusText);
    }
}
