/*
 * A GuideState subclass with no members of its own, shared as the single INSTANCE.
 */
package app.ui;

public final class LoadingState extends android.support.v4.media.session.GuideState {
    public static final LoadingState INSTANCE = new LoadingState();
}
