package app.ui;

/** A series' favourite flag after a change, as FavoriteRepository.serieFavoriteState tells it. */
public final class FavoriteState {
    public final int serieId;
    public final boolean favorite;

    public FavoriteState(int serieId, boolean favorite) {
        this.serieId = serieId;
        this.favorite = favorite;
    }
}
