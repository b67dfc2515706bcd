package android.support.v4.media.session;

/**
 * State of the program guide: loading (app.ui.LoadingState), content (app.ui.ContentState),
 * error (app.ui.ErrorState) or locked (app.ui.LockedMessage).
 */
public abstract class GuideState {
}
