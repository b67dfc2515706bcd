package com.albevo.wave_iptv;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.GroupVisibilityDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import app.util.DateUtils;
import app.customgroups.ViewActionRunnable;
import session.SessionManager2;
import state.StateHolder;
import app.ui.ActiveStateProvider;
import ui.AllGroupPredicate;
import ui.CategoryAdapter;
import ui.ContentTypeRunnable;
import app.ui.DelayedActionRunnable;
import ui.FilmsAdapter;
import ui.FilmsBackgroundTask;
import ui.FilmsEventListener;
import app.ui.FilmsScreenCallback;
import app.ui.FilmsUiTask2;
import ui.GroupNameKey;
import ui.GroupSortKey;
import app.ui.GroupVisibilityFilter;
import app.ui.PositionListener;
import ui.PostedFocusRunnable;
import ui.ScrollRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Screen that lists films or series with a group list, a details panel and D-pad focus handling.
 * Delayed work is posted on delayHandler, mainHandler and focusHandler, and loadGeneration is held
 * alongside.
 */
public class FilmsActivity extends BaseActivity implements FilmsEventListener, FilmsScreenCallback, PositionListener, View.OnFocusChangeListener {
    public ExecutorService executor;
    public GroupVisibilityDao groupVisibilityDao;
    public int columnCount;
    public boolean animationsEnabled;
    public boolean favoritesMode;
    public boolean historyMode;
    public final Handler delayHandler;

    public SessionManager2 countsStore;
    public GroupDao groupDao;
    public UserDao userDao;

    public String lastItemKey;
    public RecyclerView recyclerView;
    public String contentType;
    public String currentGroupId2;
    public CategoryAdapter categoryAdapter;
    public FilmsAdapter adapter;
    public ShapeableImageView posterImage;
    public RecyclerView recyclerView2;
    public TextView headerText;
    public String currentCategory;
    public View detailsPanel;
    public LinearLayout detailsContainer;
    public String currentGroupName;
    public View pendingFocusView;
    public View loadingView;
    public TextView emptyStateText;
    public TextView[] tabLabels;
    public AnimatorSet fadeAnimator;
    public int lastScrollPosition;
    public TextView titleView;
    public TextView filmSummaryText;
    public TextView genreView;
    public TextView durationView;
    public TextView directorView;
    public TextView directorText;
    public TextView castText;
    public TextView noteValueText;
    public TextView groupTitleText;
    public View filterButton;
    public RatingBar ratingBar;
    public View manageGroupsButton;
    public TextView activePlaylistLabel;
    public TextView customGroupsLabel;
    public DelayedActionRunnable dataLoader;
    public View searchButtonView;
    public WeakReference<View> focusedViewRef;
    public String activeGroup;
    public final HashMap cache;
    public boolean gridMode;
    public final AtomicLong loadGeneration;
    public boolean isLoading;
    public final Handler mainHandler;
    public final Handler focusHandler;
    public final ArrayList groupList;
    public boolean menuVisible;
    public boolean initialFocusDone;
    public boolean awaitingActive;
    public int focusedIndex;
    public int selectedIndex;
    public final StateHolder stateHolder;
    public boolean focusRestored;

    public final void bindFilmDetails(FilmEntity film) {
        LinearLayout leftColumn = findViewById(R.id.noteContainer);
        LinearLayout rightColumn = findViewById(R.id.genresContainer);
        LinearLayout leftColumn2 = findViewById(R.id.releaseDateContainer);
        LinearLayout rightColumn2 = findViewById(R.id.durationContainer);
        LinearLayout leftColumn3 = findViewById(R.id.directorContainer);
        LinearLayout rightColumn3 = findViewById(R.id.castContainer);
        this.titleView.setText(film.title);
        this.titleView.setSelected(true);
        this.titleView.setVisibility((film.title == null || film.title.isEmpty()) ? View.GONE : View.VISIBLE);
        if (film.plot == null || film.plot.isEmpty()) {
            this.filmSummaryText.setVisibility(View.GONE);
        } else {
            this.filmSummaryText.setText(film.plot);
            this.filmSummaryText.setVisibility(View.VISIBLE);
        }
        if (film.rating != null && !film.rating.isEmpty()) {
            try {
                float rating = Float.parseFloat(film.rating);
                // Zero, negative and unparsable ratings all hide the rating bar, the value text
                // and their container.
                if (rating > 0.0f) {
                    // The rating bar shows a 0-5 scale for a 0-10 rating
                    float displayRating = rating / 2.0f;
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.VISIBLE);
                        this.ratingBar.setRating(displayRating);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.VISIBLE);
                        noteValueText.setText(getString(R.string.text_1f10, rating));
                    }
                    leftColumn.setVisibility(View.VISIBLE);
                } else {
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.GONE);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.GONE);
                    }
                    leftColumn.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                if (this.ratingBar != null) {
                    this.ratingBar.setVisibility(View.GONE);
                }
                if (this.noteValueText != null) {
                    this.noteValueText.setVisibility(View.GONE);
                }
                leftColumn.setVisibility(View.GONE);
            }
        } else {
            if (this.ratingBar != null) {
                this.ratingBar.setVisibility(View.GONE);
            }
            if (this.noteValueText != null) {
                this.noteValueText.setVisibility(View.GONE);
            }
            leftColumn.setVisibility(View.GONE);
        }
        if (film.genres != null && !film.genres.isEmpty()) {
            // This view is the text field inside the genres container.
            this.durationView.setText(film.genres);
            rightColumn.setVisibility(View.VISIBLE);
        } else {
            rightColumn.setVisibility(View.GONE);
        }
        if (film.releaseDate != null && !film.releaseDate.isEmpty()) {
            // This view is the text field inside the release date container.
            this.genreView.setText(DateUtils.formatDate(film.releaseDate));
            leftColumn2.setVisibility(View.VISIBLE);
        } else {
            leftColumn2.setVisibility(View.GONE);
        }
        if (film.duration != null && !film.duration.isEmpty()) {
            String durationLabel = film.duration;
            if (film.duration != null && !film.duration.isEmpty()) {
                // Duration is stored as "hours:minutes"
                String[] parts = film.duration.split(":");
                // Only the first two fields are read, so "1:30:00" gives "1h30min". "1:05" gives
                // "1h05min" and "0:45" gives "45min". A value without ':' or with non-numeric
                // parts is shown exactly as stored.
                if (parts.length >= 2) {
                    try {
                        int hours = Integer.parseInt(parts[0]);
                        int minutes = Integer.parseInt(parts[1]);
                        durationLabel = hours == 0 ? String.format("%dmin", minutes) : String.format("%dh%02dmin", hours, minutes);
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                durationLabel = "";
            }
            // This view is the text field inside the duration container.
            this.directorView.setText(durationLabel);
            rightColumn2.setVisibility(View.VISIBLE);
        } else {
            rightColumn2.setVisibility(View.GONE);
        }
        if (film.director != null && !film.director.isEmpty()) {
            this.directorText.setText(film.director);
            leftColumn3.setVisibility(View.VISIBLE);
        } else {
            leftColumn3.setVisibility(View.GONE);
        }
        if (film.cast == null || film.cast.isEmpty()) {
            rightColumn3.setVisibility(View.GONE);
            return;
        }
        String[] castArray = film.cast.split(",");
        String castLabel;
        // With more than three comma-separated names only the first three are shown, trimmed.
        // Example: "A, B, C, D" gives "A, B, C". Three or fewer are shown untrimmed, as stored.
        if (castArray.length > 3) {
            castLabel = castArray[0].trim() + ", " + castArray[1].trim() + ", " + castArray[2].trim();
        } else {
            castLabel = film.cast;
        }
        this.castText.setText(castLabel);
        rightColumn3.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout rules as bindFilmDetails. The only difference is that the duration row shows the
     * per-episode run time.
     */
    public final void bindSerieDetails(SerieEntity serie) {
        LinearLayout leftColumn = findViewById(R.id.noteContainer);
        LinearLayout rightColumn = findViewById(R.id.genresContainer);
        LinearLayout leftColumn2 = findViewById(R.id.releaseDateContainer);
        LinearLayout rightColumn2 = findViewById(R.id.durationContainer);
        LinearLayout leftColumn3 = findViewById(R.id.directorContainer);
        LinearLayout rightColumn3 = findViewById(R.id.castContainer);
        this.titleView.setText(serie.title);
        this.titleView.setSelected(true);
        this.titleView.setVisibility((serie.title == null || serie.title.isEmpty()) ? View.GONE : View.VISIBLE);
        if (serie.plot == null || serie.plot.isEmpty()) {
            this.filmSummaryText.setVisibility(View.GONE);
        } else {
            this.filmSummaryText.setText(serie.plot);
            this.filmSummaryText.setVisibility(View.VISIBLE);
        }
        if (serie.rating != null && !serie.rating.isEmpty()) {
            try {
                float rating = Float.parseFloat(serie.rating);
                if (rating > 0.0f) {
                    float displayRating = rating / 2.0f;
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.VISIBLE);
                        this.ratingBar.setRating(displayRating);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.VISIBLE);
                        noteValueText.setText(getString(R.string.text_1f10, rating));
                    }
                    leftColumn.setVisibility(View.VISIBLE);
                } else {
                    if (this.ratingBar != null) {
                        this.ratingBar.setVisibility(View.GONE);
                    }
                    if (this.noteValueText != null) {
                        this.noteValueText.setVisibility(View.GONE);
                    }
                    leftColumn.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                if (this.ratingBar != null) {
                    this.ratingBar.setVisibility(View.GONE);
                }
                if (this.noteValueText != null) {
                    this.noteValueText.setVisibility(View.GONE);
                }
                leftColumn.setVisibility(View.GONE);
            }
        } else {
            if (this.ratingBar != null) {
                this.ratingBar.setVisibility(View.GONE);
            }
            if (this.noteValueText != null) {
                this.noteValueText.setVisibility(View.GONE);
            }
            leftColumn.setVisibility(View.GONE);
        }
        if (serie.genres != null && !serie.genres.isEmpty()) {
            this.durationView.setText(serie.genres);
            rightColumn.setVisibility(View.VISIBLE);
        } else {
            rightColumn.setVisibility(View.GONE);
        }
        if (serie.releaseDate != null && !serie.releaseDate.isEmpty()) {
            this.genreView.setText(DateUtils.formatDate(serie.releaseDate));
            leftColumn2.setVisibility(View.VISIBLE);
        } else {
            leftColumn2.setVisibility(View.GONE);
        }
        // A run time of 0 or less hides the duration row.
        if (serie.episodeRunTime > 0) {
            this.directorView.setText(getString(R.string.text_dure_par_pisode) + " " + serie.episodeRunTime + getString(R.string.text_min));
            rightColumn2.setVisibility(View.VISIBLE);
        } else {
            rightColumn2.setVisibility(View.GONE);
        }
        if (serie.director != null && !serie.director.isEmpty()) {
            this.directorText.setText(serie.director);
            leftColumn3.setVisibility(View.VISIBLE);
        } else {
            leftColumn3.setVisibility(View.GONE);
        }
        if (serie.cast == null || serie.cast.isEmpty()) {
            rightColumn3.setVisibility(View.GONE);
            return;
        }
        String[] castArray = serie.cast.split(",");
        String castLabel;
        // Same three-name limit as for films.
        if (castArray.length > 3) {
            castLabel = castArray[0].trim() + ", " + castArray[1].trim() + ", " + castArray[2].trim();
        } else {
            castLabel = serie.cast;
        }
        this.castText.setText(castLabel);
        rightColumn3.setVisibility(View.VISIBLE);
    }

    /**
     * Scopes a cache key to the current user and profile so cached entries are not shared between
     * profiles. Example: "films" with user 12 and profile 3 gives "films_u12_p3". If either id is
     * -1, the bare key is returned.
     */
    public final String buildCacheKey(String baseKey) {
        if (this.countsStore == null) {
            this.countsStore = SessionManager2.getInstance(this);
        }
        long currentUserId = this.countsStore != null ? this.countsStore.getUserId() : -1;
        long currentProfileId = this.countsStore != null ? this.countsStore.getProfileId() : -1;
        if (currentUserId == -1 || currentProfileId == -1) {
            return baseKey;
        }
        return baseKey + "_u" + currentUserId + "_p" + currentProfileId;
    }

    /**
     * The adapter is emptied and the cache cleared before reloading, so stale items are not shown
     * or reused while the new data loads.
     */
    public final void resetContent() {
        if (this.adapter != null) {
            this.adapter.setItems(new ArrayList<>());
        }

        this.currentCategory = null;
        this.contentType = null;
        this.currentGroupId2 = null;
        this.columnCount = 0;
        this.cache.clear();
        this.executor.execute(new FilmsBackgroundTask(this, 0));

        loadGroupData();
    }

    public final View findContentMenuIcon() {
        boolean z;
        // A null content type is inferred from the first adapter item. Precedence is series, then
        // films, then favorites, then history, with films as the default.
        String str = this.contentType;
        Log.d("FilmsActivity", "🎯 getStaticMenuIconForContentType - currentContentType: '" + str + "', isShowingFavorites: " + this.favoritesMode + ", isShowingHistory: " + this.historyMode);
        if (str == null && this.adapter != null && this.adapter.items.size() > 0) {
            Object currentItem = this.adapter.getItem(0);
            if (currentItem instanceof FilmEntity) {
                str = "films";
            } else if (currentItem instanceof SerieEntity) {
                str = "series";
            }
        }
        String str2 = "menuSeriesClickable";
        View target = null;
        if ("series".equals(str)) {
            target = findViewById(R.id.menuSeriesClickable);
        } else if ("films".equals(str)) {
            target = findViewById(R.id.menuFilmsClickable);
            str2 = "menuFilmsClickable";
        } else if (this.favoritesMode) {
            target = findViewById(R.id.menuFavorisClickable);
            str2 = "menuFavorisClickable";
        } else if (this.historyMode) {
            target = findViewById(R.id.menuHistoryClickable);
            str2 = "menuHistoryClickable";
        } else {
            target = findViewById(R.id.menuFilmsClickable);
            str2 = "menuFilmsClickable (défaut)";
        }

        // Diagnostic only: it logs the inputs if the chosen target turns out to be the profile
        // icon.
        if (target != null && target.getId() == R.id.menuProfileClickable) {
            Log.e("FilmsActivity", "🚨 Paramètres: contentType='" + str + "', isShowingFavorites=" + this.favoritesMode + ", isShowingHistory=" + this.historyMode);
        }

        if (target != null) {
            z = true;
        } else {
            z = false;
        }
        Log.d("FilmsActivity", "🎯 Icône cible déterminée: " + str2 + " (trouvée: " + z + ")");
        return target;
    }

    /**
     * Returns selectedIndex if it lies in [0, size), else focusedIndex if that does, else 0.
     * Example: size 5, selected 7, focused 2 gives 2. With size 0 it always gives 0.
     */
    public final int clampPosition(int size) {
        int i = this.selectedIndex;
        if (i < 0 || i >= size) {
            int i2 = this.focusedIndex;
            i = (i2 < 0 || i2 >= size) ? 0 : i2;
        }
        return i;
    }

    @Override
    public final void onItemFocusChanged(int position, View v, boolean hasFocus) {
        if (this.adapter == null) {
            return;
        }
        if (hasFocus) {
            this.selectedIndex = position;
            Object item = (position < 0 || position >= this.adapter.items.size()) ? null : this.adapter.getItem(position);
            String itemInfo = "item_inconnu";
            if (item instanceof FilmEntity) {
                itemInfo = "Film[" + ((FilmEntity) item).id + "] " + ((FilmEntity) item).title;
            } else if (item instanceof SerieEntity) {
                itemInfo = "Serie[" + ((SerieEntity) item).id + "] " + ((SerieEntity) item).title;
            }
            Log.d("FadeMove", "Focus reçu pour position " + position + " -> " + itemInfo);

            if (this.dataLoader != null) {
                this.delayHandler.removeCallbacks(this.dataLoader);
            }
            // Only a weak reference to the focused view is kept, so a recycled or detached row is
            // not held alive by this field.
            this.focusedViewRef = new WeakReference<>(v);
            this.activeGroup = getItemKey(item);

            // Only act once focus has rested on the item for a moment
            this.dataLoader = new DelayedActionRunnable(this, position, 0);
            this.delayHandler.postDelayed(this.dataLoader, 400);

        } else if (v != null && this.focusedViewRef != null && this.focusedViewRef.get() == v) {
            Log.d("FadeMove", "Perte de focus sur vue planifiée, annulation du runnable");
            this.delayHandler.removeCallbacks(this.dataLoader);
            this.dataLoader = null;
            this.focusedViewRef = null;
            this.activeGroup = null;
        }
    }

    /**
     * Builds the visible groups for the current profile. Returns an empty list when there is no
     * user or profile (-1), when no groups exist, or when anything throws, so callers cannot tell
     * a failure from "no groups".
     */
    public final List<GroupEntity> loadGroups(final AppDatabase db, String groupType) {
        try {
            long currentProfileId = SessionManager2.getInstance(this).getProfileId();
            long currentUserId = SessionManager2.getInstance(this).getUserId();
            if (currentProfileId == -1 || currentUserId == -1) {
                return new ArrayList<>();
            }
            String key = normalizeContentType(groupType);
            // Anything that does not normalize to series or live is treated as VOD.
            String groupType2 = "VOD";
            if ("series".equalsIgnoreCase(key)) {
                groupType2 = "SERIE";
            } else if ("live".equalsIgnoreCase(key)) {
                groupType2 = "LIVE";
            }

            List<GroupEntity> groups = new ArrayList<>(groupDao.getProfileGroups(currentProfileId, groupType2));
            List<GroupEntity> allUserGroups = groupDao.getUserGroups(currentUserId, currentProfileId, groupType2);

            Set<String> existingGroupIds = new HashSet<>();
            for (GroupEntity group : groups) {
                if (group != null) {
                    existingGroupIds.add(group.getId());
                }
            }

            // Add the user's own groups that the profile does not already have
            for (GroupEntity group : allUserGroups) {
                if (group == null || existingGroupIds.contains(group.getId())) {
                    continue;
                }
                group.setVisible(true);
                groups.add(group);
                existingGroupIds.add(group.getId());
            }

            if (groups.isEmpty()) {
                return new ArrayList<>();
            }
            LinkedHashMap visibilityMap = groupVisibilityDao.getVisibilityByUser(currentUserId);

            // Order is by the sort key, then by name ignoring case.
            Comparator<GroupEntity> groupComparator = Comparator.comparingInt(new GroupSortKey(2))
                    .thenComparing(new GroupNameKey(4), String.CASE_INSENSITIVE_ORDER);

            boolean vodAllGroupEnabled = isVodAllGroupEnabled(key);
            List<GroupEntity> result = groups.stream()
                    .filter(new GroupVisibilityFilter(visibilityMap, vodAllGroupEnabled))
                    .sorted(groupComparator)
                    .collect(Collectors.toList());
            // When the all-group option is on and no all-group survived filtering, one is created
            // and the list is re-sorted so it lands in its sorted place.
            if (vodAllGroupEnabled && !result.stream().anyMatch(new AllGroupPredicate(3))) {
                result.add(createAllGroup(currentProfileId, currentUserId, groupType2));
                result.sort(groupComparator);
            }

            // LIVE groups are returned as they are. VOD and SERIE groups are dropped when they
            // have no media for this user and profile.
            if (!"VOD".equalsIgnoreCase(groupType2) && !"SERIE".equalsIgnoreCase(groupType2)) {
                return result;
            }
            List<GroupEntity> filmAvailabilityGroups = new ArrayList<>();
            for (GroupEntity entity : result) {
                if (hasMediaForGroup(db, entity, currentUserId, currentProfileId, groupType2)) {
                    filmAvailabilityGroups.add(entity);
                }
            }
            return filmAvailabilityGroups;
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * The custom name wins over the original name. A null group or empty names give the "unknown
     * group" string.
     */
    public final String groupDisplayName(GroupEntity group) {
        if (group == null) {
            return getString(R.string.text_groupe_inconnu);
        }
        if (group.getCustomName() != null && !group.getCustomName().isEmpty()) {
            return group.getCustomName();
        }
        if (group.getOriginalName() != null && !group.getOriginalName().isEmpty()) {
            return group.getOriginalName();
        }
        return getString(R.string.text_groupe_inconnu);
    }

    @Override
    public final void onPositionSelected(int position) {
        if (this.adapter != null) {
            Object item = this.adapter.getItem(position);
            // Positions with no item are ignored.
            if (item != null) {
                openItem(item);
            }
        }
    }

    /**
     * Acts only while focus is inside the content list; otherwise it returns false. It returns
     * true when focus was handed somewhere.
     */
    public final boolean requestContentFocus() {
        if ((this.recyclerView2 == null || !this.recyclerView2.hasFocus()) && !isInRecyclerView(getCurrentFocus())) {
            return false;
        }
        if (this.animationsEnabled) {
            scrollToSelectedItem();
            return true;
        } else if (!this.favoritesMode && !this.historyMode) {
            String str = null;
            if ("films".equals(this.contentType) || "series".equals(this.contentType)) {
                str = this.contentType;
            } else if (this.contentType == null && this.adapter != null && this.adapter.items.size() > 0) {
                Object firstItem = this.adapter.getItem(0);
                if (firstItem instanceof FilmEntity) {
                    str = "films";
                } else if (firstItem instanceof SerieEntity) {
                    str = "series";
                }
            }
            if (str != null) {
                fadeOutMenu(new ContentTypeRunnable(this, str, 2));
                return true;
            } else {
                View contentMenuIcon = findContentMenuIcon();
                if (contentMenuIcon != null) {
                    contentMenuIcon.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            View contentMenuIcon2 = findContentMenuIcon();
            if (contentMenuIcon2 != null) {
                contentMenuIcon2.requestFocus();
                return true;
            }
            return false;
        }
    }

    public final boolean handleDpadNavigation(int keyCode) {
        if (this.recyclerView == null || this.recyclerView.getAdapter() == null) {
            return false;
        }
        // With no focused child but the list holding focus, the first attached child gets focus.
        // The key is still consumed so focus does not jump out of the list.
        View currentFocus = this.recyclerView.getFocusedChild();
        if (currentFocus == null) {
            if (this.recyclerView.hasFocus()) {
                View firstChild = this.recyclerView.getLayoutManager().s(0);
                if (firstChild != null) {
                    firstChild.requestFocus();
                }
            }
            return true;
        }
        // -1 means the focused view has no adapter position, for example while layout is pending.
        // Returning false lets the system handle the key.
        int position = RecyclerView.M(currentFocus);
        if (position == -1) {
            return false;
        }
        int itemCount = this.recyclerView.getAdapter().getItemCount();
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // At the last row the key is still consumed (true is returned), so DOWN never
                // moves focus out of the list.
                if (position < itemCount - 1) {
                    int nextPos = position + 1;
                    // A null lookup means the target row is not laid out yet, so it is scrolled
                    // into view first. Focus is moved in a posted runnable so it runs after that
                    // layout pass.
                    boolean needScroll = layoutManager.s(nextPos) == null;
                    if (needScroll) {
                        if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                            ((StickyFocusLinearLayoutManager) layoutManager).ensurePositionVisible(this.recyclerView, nextPos);
                        } else {
                            layoutManager.H0(nextPos);
                        }
                    }
                    this.recyclerView.post(new ScrollRunnable(layoutManager, nextPos, 5));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // At row 0 the key is consumed as well, so UP does not leave the list from here.
                if (position > 0) {
                    int prevPos = position - 1;
                    boolean needScroll2 = layoutManager.s(prevPos) == null;
                    if (needScroll2) {
                        if (layoutManager instanceof StickyFocusLinearLayoutManager) {
                            ((StickyFocusLinearLayoutManager) layoutManager).ensurePositionVisible(this.recyclerView, prevPos);
                        } else {
                            layoutManager.H0(prevPos);
                        }
                    }
                    this.recyclerView.post(new ScrollRunnable(layoutManager, prevPos, 4));
                }
                break;
            // Only UP and DOWN are handled. Every other key returns false for default handling.
            default:
                return false;
        }
        return true;
    }

    public final void restoreFocus() {
        // A pending view wins over everything else. It is cleared before posting so it is used
        // only once.
        if (this.pendingFocusView != null) {
            View toFocus = this.pendingFocusView;
            this.pendingFocusView = null;
            toFocus.post(new ViewActionRunnable(toFocus, 4));
            return;
        }
        if (this.recyclerView2 == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView2.getAdapter();
        // With no items, focus goes to the list itself instead of a row.
        if (adapter == null || adapter.getItemCount() == 0) {
            this.recyclerView2.post(new PostedFocusRunnable(this.recyclerView2, 4));
            return;
        }
        // Wait until the adapter reports it is ready before moving focus
        if (adapter instanceof ActiveStateProvider) {
            ActiveStateProvider activeStateAdapter = (ActiveStateProvider) adapter;
            if (!activeStateAdapter.isActive()) {
                this.awaitingActive = true;
                this.recyclerView2.postDelayed(new FilmsUiTask2(this, 17), 150);
                return;
            }
        }
        this.awaitingActive = false;
        if (scrollToSelectedFilm()) {
            return;
        }

        if (this.gridMode && this.categoryAdapter != null) {
            this.recyclerView2.post(new FilmsUiTask2(this, 18));
            return;
        }
        // Pick a row within range, then set both indexes to it so later clamps agree with the
        // focused row.
        int position = clampPosition(adapter.getItemCount());
        this.recyclerView2.post(new DelayedActionRunnable(this, position, 8));
        this.selectedIndex = position;
        this.focusedIndex = position;
    }

    public final void onTabFocusChange(View view, boolean hasFocus) {
        // Any running scale animation is cancelled and the scale reset, so a view that lost focus
        // mid-animation does not stay enlarged.
        view.animate().cancel();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        if (hasFocus) {
            this.searchButtonView = view;
            if (view == this.filterButton) {
                this.updateCount();
            }
        }
        // Each label is visible only while its own button has focus.
        if (view == filterButton && activePlaylistLabel != null) {
            activePlaylistLabel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            activePlaylistLabel.setSelected(hasFocus);
        } else if (view == manageGroupsButton && customGroupsLabel != null) {
            customGroupsLabel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            customGroupsLabel.setSelected(hasFocus);
        }
        // Shared focus handling runs last, after the tab-specific state above is set.
        onFocusChange(view, hasFocus);

    }
}
