package ui;

import app.epg.FilmCardBinder;

import java.util.ArrayList;

/** Before a group loads: kind 0 empties the card list, kind 1 redraws it. */
public final class CardRefreshRunnable implements Runnable {
    public final FilmCardBinder adapter;
    public final int kind;

    public CardRefreshRunnable(FilmCardBinder adapter, int kind) {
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
