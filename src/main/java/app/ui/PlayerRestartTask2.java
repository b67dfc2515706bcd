package app.ui;

/**
 * Relance la lecture de la VideoPlayerActivity sur une nouvelle URL.
 * Paramètre 'kind' : 0 = libère et oublie le lecteur, autre = libère le lecteur en ignorant les erreurs
 */
public final class PlayerRestartTask2 implements Runnable {

    public final int kind;
    public final PlayerEventListener2 owner;
    public final String url;

    public PlayerRestartTask2(PlayerEventListener2 owner, String url, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        com.albevo.wave_iptv.VideoPlayerActivity activity = owner.activity;
        // Both kinds release the old player before playUrl and store the URL in the intent's
        // "videoUrl" extra first, so the intent names the stream being played. Kind 0 also clears
        // the player field. The other kind leaves the field set and swallows release exceptions.
        switch (kind) {
            case 0:
                if (activity.player != null) {
                    activity.player.release();
                    activity.player = null;
                }
                activity.getIntent().putExtra("videoUrl", url);
                activity.playUrl(url);
                break;
            default:
                try {
                    if (activity.player != null) {
                        activity.player.release();
                    }
                } catch (Exception ignored) {}
                activity.getIntent().putExtra("videoUrl", url);
                activity.playUrl(url);
                break;
        }
    }
}
