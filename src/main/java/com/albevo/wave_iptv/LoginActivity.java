package com.albevo.wave_iptv;

/**
 * The sign-in screen of a cloud account; its sign-in task reports to TaggedDispatcher, which opens
 * M3ULoadingActivity once signed in. The account service (Firebase Authentication) is not part of
 * this build, so nothing starts this screen.
 */
public class LoginActivity extends BaseActivity {
}
