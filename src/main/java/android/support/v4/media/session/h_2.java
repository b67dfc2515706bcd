package android.support.v4.media.session;

/**
 * State of the program guide: loading (app.ui.DefaultSessionCallback), content (app.ui.EmptySession),
 * error (app.ui.ErrorState) or locked (app.ui.LockedMessage).
 */
public abstract class h_2 {
}
