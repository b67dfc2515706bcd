/*
 * Adds or removes a favorite movie, channel or series for the current session's user and playlist.
 * It writes to the database and keeps the id sets cached in FavoriteRepository in step. Kind picks
 * the action: 0 adds a movie, 1 adds a channel, 2 removes a movie, 3 removes a series, 4 removes a
 * channel, and any other value adds a series. Each branch reads the ids from SessionManager2 and
 * does nothing when either is -1, then calls the DAO. It updates the cache only when the session
 * matches the repository's active user and playlist. Last, it notifies the repository's listeners
 * with the id and whether it is now a favorite.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

import app.session.SessionManager2;

public final class FavoriteUpdateTask implements Runnable {
    public final int kind;
    public final FavoriteRepository manager;
    public final int itemId;

    /**
     * The task is fixed at construction by the item id and the kind; nothing here checks that the
     * id belongs to the item type the kind selects.
     */
    public FavoriteUpdateTask(FavoriteRepository favoriteRepository, int itemId, int kind) {
        this.kind = kind;
        this.manager = favoriteRepository;
        this.itemId = itemId;
    }

    @Override
    public final void run() {
        FavoriteRepository repository;
        switch (this.kind) {
            case 0: {
                int id = this.itemId;
                repository = this.manager;
                Context context = repository.context;
                // Getting the database and the session sits inside the try, so failures while
                // getting them are caught the same way as DAO failures.
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 session = SessionManager2.getInstance(context);
                    long userId = session.getUserId();
                    long playlistId = session.getPlaylistId();

                    // A value of -1 for either id makes the branch skip the insert, the cache and
                    // the notification entirely.
                    if (userId != -1 && playlistId != -1) {
                        database.movieFavoriteDao().insert(new MovieFavoriteEntity(userId, playlistId, id));
                        // The cache mirrors only the active user and playlist. For example, with
                        // active playlist 5 and session playlist 7, the row is written for
                        // playlist 7 and the cached set stays unchanged.
                        if (repository.activeUserId == userId && repository.activePlaylistId == playlistId) {
                            repository.favoriteMovieIds.add(id);
                            Log.d("FavoritesManager", "Film " + id + " ajouté au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Film " + id + " ajouté aux favoris mais pas au cache (playlist différente)");
                        }

                        // The notification goes out whether or not the cache was updated, carrying
                        // true for an add.
                        repository.notifyMovieFavoriteChanged(id, true);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors de l'ajout du film favori", e);
                }
                return;
            }
            case 1: {
                int id = this.itemId;
                repository = this.manager;
                Context context = repository.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 session = SessionManager2.getInstance(context);
                    long userId = session.getUserId();
                    long playlistId = session.getPlaylistId();

                    if (userId != -1 && playlistId != -1) {
                        // Same steps as the movie branch, against the channel DAO and
                        // favoriteChannelIds.
                        database.chaineFavoriteDao().insert(new ChaineFavoriteEntity(userId, playlistId, id));
                        if (repository.activeUserId == userId && repository.activePlaylistId == playlistId) {
                            repository.favoriteChannelIds.add(id);
                            Log.d("FavoritesManager", "Chaîne " + id + " ajoutée au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Chaîne " + id + " ajoutée aux favoris mais pas au cache (playlist différente)");
                        }

                        // Channel listeners hear of the add even when the row was written for a
                        // playlist that is not the active one.
                        repository.notifyChannelFavoriteChanged(id, true);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors de l'ajout de la chaîne favorite", e);
                }
                return;
            }
            case 2: {
                int id = this.itemId;
                repository = this.manager;
                Context context = repository.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 session = SessionManager2.getInstance(context);
                    long userId = session.getUserId();
                    long playlistId = session.getPlaylistId();

                    if (userId != -1 && playlistId != -1) {
                        // A removal is keyed by item id, user id and playlist id, so only the
                        // current session's row for this item is deleted.
                        database.movieFavoriteDao().deleteFavorite(id, userId, playlistId);
                        if (repository.activeUserId == userId && repository.activePlaylistId == playlistId) {
                            repository.favoriteMovieIds.remove(id);
                            Log.d("FavoritesManager", "Film " + id + " supprimé du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Film " + id + " supprimé des favoris mais pas du cache (playlist différente)");
                        }

                        // Sends false so listeners know the movie is no longer a favorite.
                        repository.notifyMovieFavoriteChanged(id, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait du film favori", e);
                }
                return;
            }
            case 3: {
                int id = this.itemId;
                repository = this.manager;
                Context context = repository.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 session = SessionManager2.getInstance(context);
                    long userId = session.getUserId();
                    long playlistId = session.getPlaylistId();

                    if (userId != -1 && playlistId != -1) {
                        // Series removal follows the movie removal steps, using the series DAO and
                        // favoriteSerieIds.
                        database.serieFavoriteDao().deleteFavorite(id, userId, playlistId);
                        if (repository.activeUserId == userId && repository.activePlaylistId == playlistId) {
                            repository.favoriteSerieIds.remove(id);
                            Log.d("FavoritesManager", "Série " + id + " supprimée du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Série " + id + " supprimée des favoris mais pas du cache (playlist différente)");
                        }

                        repository.notifySerieFavoriteChanged(id, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait de la série favorite", e);
                }
                return;
            }
            case 4: {
                int id = this.itemId;
                repository = this.manager;
                Context context = repository.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 session = SessionManager2.getInstance(context);
                    long userId = session.getUserId();
                    long playlistId = session.getPlaylistId();

                    if (userId != -1 && playlistId != -1) {
                        // Channel removal: the database row goes first, then the cached id for the
                        // active playlist, then the notification with false.
                        database.chaineFavoriteDao().deleteFavorite(id, userId, playlistId);
                        if (repository.activeUserId == userId && repository.activePlaylistId == playlistId) {
                            repository.favoriteChannelIds.remove(id);
                            Log.d("FavoritesManager", "Chaîne " + id + " supprimée du cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Chaîne " + id + " supprimée des favoris mais pas du cache (playlist différente)");
                        }

                        repository.notifyChannelFavoriteChanged(id, false);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors du retrait de la chaîne favorite", e);
                }
                return;
            }
            default: {
                int id = this.itemId;
                repository = this.manager;
                Context context = repository.context;
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 session = SessionManager2.getInstance(context);
                    long userId = session.getUserId();
                    long playlistId = session.getPlaylistId();

                    if (userId != -1 && playlistId != -1) {
                        // The default branch adds a series, so any kind outside 0 to 4 ends up
                        // here.
                        database.serieFavoriteDao().insert(new SerieFavoriteEntity(userId, playlistId, id));

                        if (repository.activeUserId == userId && repository.activePlaylistId == playlistId) {
                            repository.favoriteSerieIds.add(id);
                            Log.d("FavoritesManager", "Série " + id + " ajoutée au cache pour playlist active " + playlistId);
                        } else {
                            Log.d("FavoritesManager", "Série " + id + " ajoutée aux favoris mais pas au cache (playlist différente)");
                        }

                        // Sends true for the added series, whether or not the cached set was
                        // updated.
                        repository.notifySerieFavoriteChanged(id, true);
                    }
                } catch (Exception e) {
                    Log.e("FavoritesManager", "Erreur lors de l'ajout de la série favorite", e);
                }
            }
        }
    }
}
