/*
 * Hands a group, with its timestamp, title and genre, to the FilmsActivity's addItemToGroup when
 * run as a task.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

/**
 * Starts loading the content of a group in {@link FilmsActivity}.
 */
public final class GroupLoadTask implements Runnable {

	public final FilmsActivity activity;

	public final GroupEntity group;

	public final long timestamp;

	public final String title;

	public final String genre;

	public GroupLoadTask(
        FilmsActivity activity,
        GroupEntity group,
        long timestamp,
        String title,
        String genre
	) {
        this.activity = activity;
        this.group = group;
        this.timestamp = timestamp;
        this.title = title;
        this.genre = genre;
	}

	@Override
	public final void run() {
        // The timestamp is boxed to a Long. Title and genre are passed on through a GroupLoadTask2
        // of kind 0, alongside a FilmsUiTask2 of kind 11.
        activity.addItemToGroup(group, false, Long.valueOf(timestamp),
                new GroupLoadTask2(activity, group, title, genre, 0),
                new FilmsUiTask2(activity, 11));
	}

}
