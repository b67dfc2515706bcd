package app.ui;

import java.util.function.Consumer;

/**
 * Runs once a favourites cache of the repository is loaded: tells the handler whether the item is
 * a favourite (kind 0 film, 1 series, 2 channel).
 */
public final class LoadCallback implements Runnable {
    public final FavoriteRepository repository;
    public final int contentId;
    public final Consumer handler;
    public final int kind;

    public LoadCallback(FavoriteRepository repository, int contentId, Consumer handler, int kind) {
        this.repository = repository;
        this.contentId = contentId;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean favorite;
        if (kind == 0) {
            favorite = repository.favoriteMovieIds.contains(contentId);
        } else if (kind == 1) {
            favorite = repository.favoriteSerieIds.contains(contentId);
        } else {
            favorite = repository.favoriteChannelIds.contains(contentId);
        }
        handler.accept(favorite);
    }
}
