package com.albevo.wave_iptv;

import androidx.appcompat.app.AppCompatActivity;

/** Plays films and episodes with media3 (resume, progress, tracks, subtitles, autoplay). */
public class VideoPlayerActivity extends AppCompatActivity {
}
