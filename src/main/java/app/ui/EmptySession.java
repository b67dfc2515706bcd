package app.ui;

public final class EmptySession extends android.support.v4.media.session.h_2 {
    public static final EmptySession INSTANCE = new EmptySession();
}
