package com.albevo.wave_iptv;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's activities. */
public abstract class BaseActivity extends AppCompatActivity {
}
