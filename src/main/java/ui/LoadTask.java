package ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.List;

/**
 * Hands the groups of a content type to a callback on the main thread: the cached list when one is
 * given, else the groups loaded from the database (kept in the screen's cache under the bucket).
 */
public final class LoadTask implements Runnable {
    public final FilmsActivity activity;
    public final List cached;
    public final String type;
    public final String bucket;
    public final boolean fromUser;
    public final long eventId;
    public final ContentCallback callback;

    public LoadTask(FilmsActivity activity, List cached, String type, boolean fromUser, long eventId, ContentCallback callback) {
        this(activity, cached, type, null, fromUser, eventId, callback);
    }

    public LoadTask(FilmsActivity activity, String type, String bucket, boolean fromUser, long eventId, ContentCallback callback) {
        this(activity, null, type, bucket, fromUser, eventId, callback);
    }

    private LoadTask(FilmsActivity activity, List cached, String type, String bucket, boolean fromUser, long eventId,
                     ContentCallback callback) {
        this.activity = activity;
        this.cached = cached;
        this.type = type;
        this.bucket = bucket;
        this.fromUser = fromUser;
        this.eventId = eventId;
        this.callback = callback;
    }

    @Override
    public void run() {
        List groups = cached;
        if (groups == null) {
            groups = activity.loadGroups(activity.database, type);
            activity.cache.put(bucket, groups);
        }
        activity.runOnUiThread(new PostRunnable(activity, groups, type, fromUser, eventId, callback, 0));
    }
}
