package com.albevo.wave_iptv.sync;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;
import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Issue 18: the cloud-sync screen, opened with its fragment. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncPairingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCloudSyncScreenOpensWithItsFragment() {
        CloudSyncHostActivity activity = Robolectric.buildActivity(CloudSyncHostActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cloud_sync_container) instanceof CloudSyncFragment);
    }
}
