package com.albevo.wave_iptv.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;
import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 18: the cloud-sync screen, and a pairing code that no device issued. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncPairingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCloudSyncScreenOpensWithItsFragment() {
        CloudSyncHostActivity activity = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cloud_sync_container) instanceof CloudSyncFragment);
    }

    @Test
    public void aWrongPairingCodeIsRefusedWithTheAppsMessage() throws Exception {
        AppIntroActivity activity = Robolectric.buildActivity(AppIntroActivity.class,
                new Intent(context, AppIntroActivity.class).putExtra("skip_welcome_slide", true)).setup().get();
        ConnectionMenuSlideFragment menu = activity.connectionFragment;
        // A device whose account was signed in before.
        menu.cloudSyncViewModel.accountStore.setUserId("owner-1");
        menu.pairingCodeInput.setText("zz99zz");
        menu.requireView().findViewById(R.id.btnPairingConfirm).performClick();
        String expected = context.getString(R.string.cloud_sync_error_invalid_code);
        for (int i = 0; i < 100 && !expected.contentEquals(menu.cloudSyncStatusText.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, menu.cloudSyncStatusText.getText().toString());
    }
}
