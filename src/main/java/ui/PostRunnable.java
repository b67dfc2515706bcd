/*
 * Last step of a group load: on the main thread, hands a content type's groups to a
 * ContentCallback together with the fromUser flag and event id of the request. LoadTask posts it
 * after reading the groups from the database or from a given list.
 */
package ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.List;

/** Delivers loaded groups to the callback, unless the screen is going away. */
public final class PostRunnable implements Runnable {
    public final FilmsActivity activity;
    public final List groups;
    public final String type;
    public final boolean fromUser;
    public final long eventId;
    public final ContentCallback callback;
    public final int kind;

    public PostRunnable(FilmsActivity activity, List groups, String type, boolean fromUser, long eventId,
                        ContentCallback callback, int kind) {
        this.activity = activity;
        this.groups = groups;
        this.type = type;
        this.fromUser = fromUser;
        this.eventId = eventId;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Nothing is delivered once the screen is finishing or destroyed, or when there is no
        // callback.
        if (activity.isFinishing() || activity.isDestroyed() || callback == null) {
            return;
        }
        callback.onContentLoaded(type, groups, fromUser, eventId);
    }
}
