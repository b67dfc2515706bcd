/*
 * Hosts CloudSyncFragment in this activity's container.
 */
package com.albevo.wave_iptv.sync;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;

public class CloudSyncHostActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sync_host);
        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment itself and a second replace would discard it; commitNow attaches the fragment
        // before onCreate returns.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.cloud_sync_container, new CloudSyncFragment(), null);
            transaction.commitNow();
        }
    }
}
