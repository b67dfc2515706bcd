/*
 * Exposes one shared GuideState subclass instance through INSTANCE.
 */
package app.ui;

public final class ContentState extends android.support.v4.media.session.GuideState {
    public static final ContentState INSTANCE = new ContentState();
}
