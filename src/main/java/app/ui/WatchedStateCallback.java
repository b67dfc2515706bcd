package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.function.Consumer;

/** Opens, on the main thread, the group whose id was found by name; an unknown name shows nothing. */
public final class WatchedStateCallback implements Consumer<Long> {
    public final FilmsActivity activity;
    public final String groupName;
    public final String contentType;
    public final int kind;

    public WatchedStateCallback(FilmsActivity activity, String groupName, String contentType, int kind) {
        this.activity = activity;
        this.groupName = groupName;
        this.contentType = contentType;
        this.kind = kind;
    }

    @Override
    public void accept(Long groupId) {
        activity.runOnUiThread(() -> {
            if (groupId == null) {
                activity.showEmptyMessage(groupName);
            } else {
                activity.applyGroupFilter(groupId, groupName, contentType);
            }
        });
    }
}
