/*
 * A three-button menu. Each button gets a MainMenuClickListener with its own index (0 channels, 1
 * series, 2 films), and the films button takes the first focus so a remote control has a starting
 * point.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;

import com.oscar.flix.R;

import app.ui.MainMenuClickListener;

/** A plain menu (channels, series, films); the update notifications open it. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnMenuChannels).setOnClickListener(new MainMenuClickListener(this, 0));
        findViewById(R.id.btnMenuSeries).setOnClickListener(new MainMenuClickListener(this, 1));
        findViewById(R.id.btnMenuFilms).setOnClickListener(new MainMenuClickListener(this, 2));
        findViewById(R.id.btnMenuFilms).requestFocus();
    }
}
