// Library cases taken out of app/ui/DispatchTask.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 64-66 ---
import app.epg.CallCallback;
import app.epg.CallRequest;
import app.epg.EpgRepositoryImpl;
// --- first commit, lines 833-851 ---
                return;
            }
            case 22: {
                CallRequest request = (CallRequest) ((SettingsStore) this.target).call;
                // A cancelled call is reported as a failure with an IOException("Canceled")
                // instead of delivering the response.
                boolean canceled = request.delegate.isCanceled();
                CallCallback callCallback = (CallCallback) this.extra;
                if (canceled) {
                    callCallback.onFailure(request, new IOException("Canceled"));
                    return;
                } else {
                    callCallback.onResponse(request, (EpgRepositoryImpl) this.arg);
                    return;
                }
            }
            case 23: {
                CallRequest request = (CallRequest) ((SettingsStore) this.target).call;
                ((CallCallback) this.extra).onFailure(request, (Throwable) this.arg);
// --- moved by javaC: cases 8, 17, 19, 21 and the import of cards.FilmCardFutureCallback. Nothing creates these kinds (callers create 3, 5, 9, 11, 12, 15, 16, 25); they need ResultDelivery, ProgressRunnable, SchedulePagerAdapter (VideoPlayerActivity_TV.scheduleAdapter is never set) and cards.FilmCardFutureCallback, which exist nowhere ---
// --- lines 53-53 of app/ui/DispatchTask.java as it stood ---
import cards.FilmCardFutureCallback;
// --- lines 404-426 of app/ui/DispatchTask.java as it stood ---
            case 8: {
                Context context = (Context) this.target;
                Object item = this.extra;
                boolean isFavorite = false;
                // Any database or session failure, or an item that is neither film nor series,
                // reports false.
                try {
                    AppDatabase database = AppDatabase.getInstance(context);
                    SessionManager2 sessionManager = SessionManager2.getInstance(context);
                    long userId = sessionManager.getUserId();
                    long playlistId = sessionManager.getPlaylistId();
                    if (item instanceof FilmEntity) {
                        isFavorite = database.chaineFavoriteDao().isFavorite("MOVIE", String.valueOf(((FilmEntity) item).id), userId, playlistId);
                    } else if (item instanceof SerieEntity) {
                        isFavorite = database.chaineFavoriteDao().isFavorite("SERIE", String.valueOf(((SerieEntity) item).id), userId, playlistId);
                    }
                } catch (Exception ignored) {
                }
                // The result is always delivered, on the main looper, so the consumer runs exactly
                // once.
                new Handler(Looper.getMainLooper()).post(new ResultDelivery((Consumer) this.arg, isFavorite, 3));
                return;
            }
// --- lines 671-698 of app/ui/DispatchTask.java as it stood ---
            case 17: {
                VideoPlayerActivity_TV videoPlayerActivityTv = (VideoPlayerActivity_TV) this.target;
                ChaineTVEntity chaineTVEntity = (ChaineTVEntity) this.extra;
                int size = 0;
                boolean hasAlternatives = false;
                try {
                    AppDatabase database = AppDatabase.getInstance(videoPlayerActivityTv);
                    long playlistId = videoPlayerActivityTv.getPlaylistId();
                    String tvgId = chaineTVEntity != null ? chaineTVEntity.tvgId : null;
                    Log.d("VideoPlayerActivity_TV", "QualityCheck: playlist=" + playlistId + ", tvgId=" + tvgId);
                    // Blank tvgId or playlist id -1 skips the query, leaving size 0 and no
                    // alternatives.
                    if (tvgId != null && !tvgId.trim().isEmpty() && playlistId != -1) {
                        size = database.channelDao().findByTvgId(10, tvgId, playlistId).size();
                        // Alternatives exist only when at least two channels in the playlist share
                        // the tvgId.
                        hasAlternatives = size >= 2;
                    } else {
                        Log.d("VideoPlayerActivity_TV", "QualityCheck: tvgId vide ou playlistId invalide. Bouton masqué.");
                    }
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "QualityCheck: erreur DB", e);
                }
                // The UI update always runs, even after a database error, so the button state is
                // always decided.
                videoPlayerActivityTv.runOnUiThread(new ProgressRunnable(size, (View) this.arg, hasAlternatives));
                return;
            }
// --- lines 726-770 of app/ui/DispatchTask.java as it stood ---
            case 19: {
                VideoPlayerActivity_TV videoPlayerActivityTv = (VideoPlayerActivity_TV) this.target;
                if (videoPlayerActivityTv.isFinishing() || videoPlayerActivityTv.isDestroyed()) {
                    return;
                }
                ChaineTVEntity currentChannel = videoPlayerActivityTv.currentChannel;
                ChaineTVEntity chaineTVEntity = (ChaineTVEntity) this.extra;
                LocalDate epgDate = (LocalDate) this.arg;
                // Only show the error if the channel and date are still the ones requested
                if (currentChannel != null && chaineTVEntity.tvgId.equals(currentChannel.tvgId) && epgDate.equals(videoPlayerActivityTv.selectedDate)) {
                    View loadingView = videoPlayerActivityTv.epgLoadingView;
                    if (loadingView != null) {
                        // 8 is View.GONE and 0 is View.VISIBLE.
                        loadingView.setVisibility(8);
                    }
                    TextView messageView = videoPlayerActivityTv.epgMessageView;
                    if (messageView != null) {
                        messageView.setText(videoPlayerActivityTv.getString(R.string.btn_erreur_chargement_programmes));
                        videoPlayerActivityTv.epgMessageView.setVisibility(0);
                    }
                    View listView = videoPlayerActivityTv.epgListView;
                    if (listView != null) {
                        listView.setVisibility(8);
                    }
                    SchedulePagerAdapter schedulePagerAdapter = videoPlayerActivityTv.scheduleAdapter;
                    if (schedulePagerAdapter != null) {
                        // The adapter is emptied so programmes from an earlier load are not shown
                        // under the error.
                        schedulePagerAdapter.setPrograms(new ArrayList<>(), chaineTVEntity);
                        return;
                    }
                    return;
                }
                StringBuilder sb = new StringBuilder("Error UI Update Aborted: Channel or Date changed while fetching. Current Channel: ");
                ChaineTVEntity latestChannel = videoPlayerActivityTv.currentChannel;
                sb.append(latestChannel != null ? latestChannel.tvgId : "null");
                sb.append("/");
                sb.append(videoPlayerActivityTv.selectedDate);
                sb.append(", Error for: ");
                sb.append(chaineTVEntity.tvgId);
                sb.append("/");
                sb.append(epgDate);
                Log.w("VideoPlayerActivity_TV", sb.toString());
                return;
            }
// --- lines 782-830 of app/ui/DispatchTask.java as it stood ---
            case 21: {
                FilmCardBinder filmCardBinder = (FilmCardBinder) this.target;
                Object item = this.extra;
                Context context = filmCardBinder.context;
                FilmCardListener filmCardListener = (FilmCardListener) this.arg;
                if (item instanceof FilmEntity) {
                    FilmEntity filmEntity = (FilmEntity) item;
                    if (context instanceof FilmsActivity) {
                        FilmsActivity filmsActivity = (FilmsActivity) context;
                        // Show the details directly when they are already complete, else fetch them first
                        if (filmEntity != null
                                && filmEntity.plot != null && !filmEntity.plot.isEmpty()
                                && filmEntity.cast != null && !filmEntity.cast.isEmpty()
                                && filmEntity.director != null && !filmEntity.director.isEmpty()
                                && filmEntity.genre != null && !filmEntity.genre.isEmpty()
                                && filmEntity.releaseDate != null && !filmEntity.releaseDate.isEmpty()
                                && filmEntity.rating != null && !filmEntity.rating.isEmpty() && filmEntity.durationSeconds > 0
                                && filmEntity.trailerUrl != null && !filmEntity.trailerUrl.isEmpty()
                                && filmEntity.posterUrl != null && !filmEntity.posterUrl.isEmpty()) {
                            filmsActivity.showFilmDetails(filmEntity);
                            return;
                        }
                        ApiCredentials apiCredentials = filmsActivity.apiCredentials;
                        // Without credentials nothing happens, and a context that is not
                        // FilmsActivity is also ignored.
                        if (apiCredentials != null) {
                            apiCredentials.getVodInfo(filmEntity.id).thenAccept(new FilmCardFutureCallback(filmCardBinder, filmEntity, filmsActivity, filmCardListener, 0)).exceptionally(new ResultMapper(11));
                        }
                    }
                } else if (item instanceof SerieEntity) {
                    SerieEntity serieEntity = (SerieEntity) item;
                    if (context instanceof FilmsActivity) {
                        FilmsActivity filmsActivity = (FilmsActivity) context;
                        // Series need only plot, cast and genre to skip the fetch.
                        if (serieEntity != null
                                && serieEntity.plot != null && !serieEntity.plot.isEmpty()
                                && serieEntity.cast != null && !serieEntity.cast.isEmpty()
                                && serieEntity.genre != null && !serieEntity.genre.isEmpty()) {
                            filmsActivity.showSerieDetails(serieEntity);
                            return;
                        }
                        ApiCredentials apiCredentials = filmsActivity.apiCredentials;
                        if (apiCredentials != null) {
                            apiCredentials.getSeriesInfo(serieEntity.id).thenAccept(new FilmCardFutureCallback(filmCardBinder, serieEntity, filmsActivity, filmCardListener, 1)).exceptionally(new ResultMapper(12));
                        }
                    }
                }
                return;
            }
// --- moved by javaC: case 1 (nothing creates kind 1; EpisodeImageLoader exists nowhere, and the episode image fallback runs in app.ui.ImageFallbackListener, which loads the next candidate itself) ---
// --- lines 232-242 of app/ui/DispatchTask.java as it stood ---
            case 1: {
                EpisodeImageLoader episodeImageLoader = (EpisodeImageLoader) this.target;
                ImageView imageView = (ImageView) this.extra;
                // The image loads only if the view is still bound, since a recycled view may now
                // show another episode.
                if (EpisodeAdapter.isBound(imageView)) {
                    episodeImageLoader.adapter.loadImage(imageView, (String) this.arg, null, null, null);
                    return;
                }
                return;
            }
// --- moved by javaC: case 6 (search API-call dispatch). Nothing creates kind 6; ChannelActionHandler (log tag GlobalSearchAdapter) is SearchResultsAdapter, which has no handleFilm/handleSerie/handleChannel, handler, pendingCalls or busy (ViewUpdateTask already reads it as pendingCount/loading) ---
// --- lines 341-369 of app/ui/DispatchTask.java as it stood ---
            case 6: {
                ChannelActionHandler channelActionHandler = (ChannelActionHandler) this.target;
                Object item = this.extra;
                Handler handler = channelActionHandler.handler;
                String query = (String) this.arg;
                try {
                    if (item instanceof FilmEntity) {
                        channelActionHandler.handleFilm((FilmEntity) item, query);
                        return;
                    } else if (item instanceof SerieEntity) {
                        channelActionHandler.handleSerie((SerieEntity) item, query);
                        return;
                    } else if (item instanceof ChaineTVEntity) {
                        channelActionHandler.handleChannel((ChaineTVEntity) item, query);
                        return;
                    } else {
                        channelActionHandler.pendingCalls--;
                        channelActionHandler.busy = false;
                        handler.post(new ViewUpdateTask(channelActionHandler, 0));
                        return;
                    }
                } catch (Exception e) {
                    Log.e("GlobalSearchAdapter", "Erreur lors du traitement de l'appel API", e);
                    channelActionHandler.pendingCalls--;
                    channelActionHandler.busy = false;
                    handler.post(new ViewUpdateTask(channelActionHandler, 0));
                    return;
                }
            }
