package com.albevo.wave_iptv.sync;

import common.FragmentTransactions;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.a_2;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;

public class CloudSyncHostActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_sync_host);
        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            a_2 transaction = FragmentTransactions.newTransaction(fm, fm);
            transaction.e(R.id.cloud_sync_container, new CloudSyncFragment(), null);
            transaction.i();
        }
    }
}
