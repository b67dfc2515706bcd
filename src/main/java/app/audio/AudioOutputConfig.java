package app.audio;

/** Stream URL checks of the live player's output set-up. */
public final class AudioOutputConfig {
    private AudioOutputConfig() {
    }

    /** True for an Xtream catch-up (timeshift) URL of a past programme. */
    public static boolean isCatchupUrl(String url) {
        return url != null && url.contains("/timeshift/");
    }
}
