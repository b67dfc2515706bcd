/*
 * Walks a set of group ids and redraws only the adapter rows that show those groups.
 */
package app.ui;

import java.util.Set;

/** Redraws the drawer rows of the groups whose counts changed. */
public final class UiPostRunnable implements Runnable {
    public final FilmsAdapter adapter;
    public final Set changedIds;
    public final int kind;

    public UiPostRunnable(FilmsAdapter adapter, Set changedIds, int kind) {
        this.adapter = adapter;
        this.changedIds = changedIds;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (Object id : changedIds) {
            // Elements are cast to Long, so the set must hold Long ids. Null entries are skipped.
            if (id == null) continue;
            int index = adapter.indexOfId((Long) id);
            // A negative index means the group has no row in the adapter, so nothing is redrawn.
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
    }
}
