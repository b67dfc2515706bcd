package app.ui;

/** A film's watched state broadcast by the player, applied to the films screen on the main thread. */
public final class WatchStateRunnable implements Runnable {
    public final FilmsReceiver receiver;
    public final int filmId;
    public final boolean watched;
    public final int kind;

    public WatchStateRunnable(FilmsReceiver receiver, int filmId, boolean watched, int kind) {
        this.receiver = receiver;
        this.filmId = filmId;
        this.watched = watched;
        this.kind = kind;
    }

    @Override
    public void run() {
        receiver.activity.setFilmWatched(filmId, watched);
    }
}
