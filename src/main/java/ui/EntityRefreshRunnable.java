package ui;

import app.ui.EntityList;

import java.util.ArrayList;

/** Before a group loads: kind 0 empties the poster grid, kind 1 redraws it. */
public final class EntityRefreshRunnable implements Runnable {
    public final EntityList adapter;
    public final int kind;

    public EntityRefreshRunnable(EntityList adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            adapter.setItems(new ArrayList());
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
