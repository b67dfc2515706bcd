package app.ui;

public final class DefaultSessionCallback extends android.support.v4.media.session.h_2 {
    /**
     * Single shared instance. This class declares no members of its own.
     */
    public static final DefaultSessionCallback INSTANCE = new DefaultSessionCallback();
}
