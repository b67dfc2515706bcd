/*
 * Runs a search screen for films, series, channels and programmes: the user types or speaks a
 * query, picks a category filter and a match mode, and the results fill a grid adapter.
 * startSearch resets the adapter and hands the query, playlist id, filter and mode to a
 * PlaybackTask on a five-thread pool. Each accepted search takes a new number from searchSequence,
 * and isCurrentSearch lets later stages check whether a run is still the latest one. Voice input
 * goes through launchVoiceSearch, which checks availability and the microphone permission before
 * startVoiceRecognition runs. onCreate wires the views, listeners and LiveData observers, and
 * onDestroy cancels the pending work, handlers, recognizer and thread pool that onCreate and
 * startSearch set up.
 */
package com.albevo.wave_iptv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.leanback.app.h_2;
import androidx.leanback.widget.VoiceSearchListener;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.SearchGridSpacing;
import com.google.firebase.firestore.util.f_2;
import com.oscar.flix.R;

import app.customgroups.ViewLayoutListener;
import app.customgroups.MultiClickListener;

import app.ui.NonScrollingGridLayoutManager;
import app.ui.SpanSizeLookupImpl;
import app.ui.UiTask;
import app.ui.KeyListener;
import app.ui.SearchResultsAdapter;
import app.ui.FavoriteRepository;
import app.ui.ToastRunnable;
import app.ui.GlobalSearchObserver;
import app.ui.GlobalSearchCallbacks;
import app.ui.FocusStyler;
import app.ui.GlobalSearchKeyListener;
import app.ui.PlaybackTask;
import app.ui.GlobalSearchClickListener;
import app.ui.DialogDismissListener4;
import app.ui.EpgSearchCall;
import app.ui.FilterClickListener;
import app.ui.FilterUpdater;

import keywords.ColorStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.rxjava3.disposables.CompositeDisposable;


import app.listener.ListenerAdapter;
import app.listener.DelegatingHandler;

import app.session.SessionManager2;

import app.util.SettingsStore;
import app.util.SearchOptimizer;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Many listeners are built from one class with this activity and a different integer argument, as
 * with GlobalSearchClickListener using 0 to 4, so the same class serves several controls.
 */
public class GlobalSearchActivity extends BaseActivity {
    public static final int sentinelValue = 0;
    public SettingsStore settingsRepo;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public UiTask pendingFocusTask;
    public SpeechRecognizer speechRecognizer;
    public SearchOptimizer searchCoordinator;
    public Object searchState;
    public SearchView searchView;
    public RecyclerView resultsRecycler;
    public RecyclerView keywordsRecycler;
    public SearchResultsAdapter resultsAdapter;
    public ColorStyle keywordAdapter;
    public LinearLayout loadingContainer;
    public LinearLayout emptyStateContainer;
    public TextView emptyMessageView;
    public AppDatabase database;
    public Button filterAllButton;
    public Button filterMoviesButton;
    public Button filterSeriesButton;
    public Button filterEpgButton;
    public Button filterProgramsButton;
    public Button selectedFilterButton;
    public Button searchModeButton;
    public Button currentModeButton;
    public ImageButton voiceSearchButton;
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Defaults to "all", but onCreate replaces it with the saved default_search_filter preference
     * before any search can start.
     */
    public String searchFilter = "all";
    public String currentQuery = "";
    /**
     * Starts as "all", but onCreate sets it to "title"; updateSearchModeLabel and
     * getSearchModeCode both read it, and startSearch passes its current value to the task.
     */
    public String searchMode = "all";
    public boolean hasMorePages = false;
    public boolean keyboardShown = false;
    public boolean searchInProgress = false;
    public String lastQuery = "";
    public final Handler mainHandler = new Handler();
    /**
     * Incremented once for each accepted startSearch, and its new value becomes activeSearchId, so
     * ids rise strictly; for example, three searches get 1, 2 and 3.
     */
    public final AtomicLong searchSequence = new AtomicLong(0);
    /**
     * volatile, so a new id written on the main thread is visible to pool threads that compare
     * their own id through isCurrentSearch.
     */
    public volatile long activeSearchId = 0;
    /**
     * Set from the extra_start_voice_search intent extra; maybeStartVoiceSearch consumes it at
     * most once for each time it is set.
     */
    public boolean startVoiceSearchPending = false;
    /** The search waiting for typing to pause, and whether the last query's results arrived. */
    public Runnable pendingSearchRunnable;
    /** The pending pass that loads the visible incomplete films (DispatchRunnable kind 0); cleared when it runs. */
    public Runnable sessionTracker;
    public boolean searchCompleted = false;
    /**
     * Bound to the main looper explicitly, whereas mainHandler uses the looper of whichever thread
     * constructs the activity.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Added to the decor view's tree observer in onCreate and removed in onDestroy; both calls
     * must use this same instance for the removal to take effect.
     */
    public final ViewLayoutListener layoutListener = new ViewLayoutListener(this, 2);
    /**
     * Runs the PlaybackTask searches; shutdownNow in onDestroy interrupts any that are still
     * running.
     */
    public final ExecutorService searchExecutor = Executors.newFixedThreadPool(5); // 5 threads
    public final MutableLiveData searchResultsLiveData = new MutableLiveData();

    public GlobalSearchActivity() {
        new HashSet<>();
    }

    /**
     * Depth-first search that returns the first EditText in child order, exploring each nested
     * group fully before the next sibling; returns null when the tree holds none.
     */
    public static EditText findEditText(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof EditText) {
                return (EditText) view;
            }
            if (!(view instanceof ViewGroup)) continue;
            EditText editText = GlobalSearchActivity.findEditText((ViewGroup) view);
            if (editText == null) continue;
            return editText;
        }
        return null;
    }

    public final void startSearch(final String query) {
        long l;
        // Queries shorter than three characters, including empty ones, are ignored and the current
        // results are left untouched; for example, "ab" only logs and returns, while "abc" goes
        // on.
        if (query.isEmpty() || query.length() < 3) {
            String message = "Nouvelle recherche annulée (query: '" + query + "', inProgress: " + this.searchInProgress + ")";
            Log.d("GlobalSearchActivity", message);
            return;
        }
        // A playlist id of -1 means no playlist is active, so the search stops with a toast and no
        // state is changed.
        if ((l = SessionManager2.getInstance(this).getPlaylistId()) == -1L) {
            this.showToast(this.getString(R.string.text_veuillez_selectionner_une_playlist_active));
            return;
        }
        // Under the coordinator's lock, its generation is set to -1 and its pending work is
        // cancelled, so work left from the previous search is dropped before the new search's
        // state is set.
        if (this.searchCoordinator != null) {
            synchronized (this.searchCoordinator.syncLock) {
                this.searchCoordinator.generation.set(-1L);
                this.searchCoordinator.cancelPending();
            }
        }
        this.searchInProgress = false;
        // The new id is published to activeSearchId before the task starts, so a task still
        // running from an earlier call gets false from isCurrentSearch for its own id.
        long l2 = this.searchSequence.incrementAndGet();
        this.activeSearchId = l2;
        this.currentQuery = query;
        this.lastQuery = query;
        this.searchInProgress = true;
        this.hasMorePages = false;
        // The page resets to 0 and all four adapter lists are cleared, so results from the
        // previous query cannot mix with the new ones; notifyDataSetChanged then redraws the empty
        // grid.
        this.resultsAdapter.currentPage = 0;
        this.resultsAdapter.setSearchQuery(query);
        this.resultsAdapter.setLoading(true);
        this.resultsAdapter.items.clear();
        this.resultsAdapter.movieItems.clear();
        this.resultsAdapter.seriesItems.clear();
        this.resultsAdapter.channelItems.clear();
        this.resultsAdapter.notifyDataSetChanged();
        // The results and empty-state views stay hidden until other code shows them once the task
        // reports back.
        this.setLoadingVisible(true);
        this.resultsRecycler.setVisibility(View.GONE);
        this.emptyStateContainer.setVisibility(View.GONE);
        // Filter and mode are read once here and passed as values, so changing them while the task
        // runs does not affect this search.
        String filterValue = this.searchFilter;
        String mode = this.searchMode;
        CompletableFuture.runAsync(new PlaybackTask(this, l2, l, query, filterValue, mode, 1), this.searchExecutor);
    }

    public final void showToast(String string) {
        Toast.makeText(this, string, 1).show();
    }

    public final void showKeyboard() {
        // Falls back to the SearchView itself when it contains no EditText.
        View searchEditText = GlobalSearchActivity.findEditText(this.searchView);
        View view = searchEditText != null ? searchEditText : this.searchView;
        Log.d("GlobalSearchActivity",
                "showKeyboard appelé, target=" + (searchEditText != null ? "EditText" : "SearchView"));
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService("input_method");
        // If showSoftInput reports failure, toggleSoftInput is tried instead; nothing happens when
        // the input manager is null.
        if (inputMethodManager != null && !inputMethodManager.showSoftInput(view, 0)) {
            inputMethodManager.toggleSoftInput(0, 0);
        }
    }

    /**
     * Showing the loader also hides the results and the empty state, but hiding it restores
     * neither, so callers must then show the right view themselves.
     */
    public final void setLoadingVisible(boolean visible) {
        this.loadingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            this.resultsRecycler.setVisibility(View.GONE);
            this.emptyStateContainer.setVisibility(View.GONE);
        }
    }

    public final void startVoiceRecognition() {
        Locale locale;
        LocaleList localeList = this.getResources().getConfiguration().getLocales();
        // Uses the first configured locale and falls back to the default when the list is null or
        // empty; its language tag is sent as the language, preference and only-return extras.
        locale = localeList != null && !localeList.isEmpty() ? localeList.get(0) : Locale.getDefault();
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String languageTag = locale.toLanguageTag();
        // The recognizer is created once and reused on later calls; onDestroy destroys it and
        // clears the field.
        if (this.speechRecognizer == null) {
            this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            this.speechRecognizer.setRecognitionListener(new VoiceSearchListener(this, 1));
        }
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.LANGUAGE", languageTag);
        intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", languageTag);
        intent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", languageTag);
        // Only final results are requested, with at most one match.
        intent.putExtra("android.speech.extra.PARTIAL_RESULTS", false);
        intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
        intent.putExtra("android.speech.extra.PROMPT", this.getString(R.string.ui_rechercher_des_films_series_chaines_tv));
        try {
            // Any session in progress is stopped and cancelled before a new one starts; an
            // exception from these calls shows a toast instead of crashing the screen.
            this.speechRecognizer.stopListening();
            this.speechRecognizer.cancel();
            this.speechRecognizer.startListening(intent);
        } catch (Exception exception) {
            Log.e("GlobalSearchActivity", "Erreur démarrage reconnaissance vocale", exception);
            Toast.makeText(this, this.getString(R.string.toast_voice_search_not_available), 0).show();
        }
    }

    public final void launchVoiceSearch() {
        View searchInputContainer = this.findViewById(R.id.searchInputContainer);
        // Calls showSearchInput when the container exists and its visibility code is not 0, then
        // hides the keyboard and clears search focus before recognition starts.
        if (searchInputContainer != null && searchInputContainer.getVisibility() != 0) {
            this.showSearchInput();
        }
        this.hideKeyboard2();
        if (this.searchView != null) {
            this.searchView.clearFocus();
            EditText editText = GlobalSearchActivity.findEditText(this.searchView);
            if (editText != null) {
                editText.clearFocus();
            }
        }
        // Recognition counts as available if the system recognizer reports it or, failing that, if
        // any activity handles the speech intent; an exception from the first check counts as
        // unavailable.
        boolean available = false;
        try {
            available = SpeechRecognizer.isRecognitionAvailable(this);
        } catch (Exception exception) {
            // empty catch block
        }
        if (!available && !this.isSpeechRecognitionAvailable()) {
            Toast.makeText(this, this.getString(R.string.toast_voice_search_not_available), 0).show();
            return;
        }
        // If checkSelfPermission returns anything but 0, a request with code 1002 is made and this
        // call ends; onRequestPermissionsResult starts recognition when that same code comes back
        // granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {
            String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
            ActivityCompat.requestPermissions(this, permissions, 1002);
            return;
        }
        this.startVoiceRecognition();
    }

    public final void updateSearchModeLabel() {
        String mode = this.searchMode;

        // "description" and "all" each get their own label, and any other value, including
        // "title", shows the title label.
        mode = switch (mode) {
            case "description" -> getString(R.string.ui_description);
            case "all" -> getString(R.string.ui_titre_desc);
            default -> getString(R.string.ui_titre);
        };

        if (this.searchModeButton != null) {
            // The content description gets the label with its mode prefix, while the button text
            // shows only the mode name.
            String modeLabel = this.getString(R.string.ui_mode_de_recherche) + ": " + mode;
            this.searchModeButton.setContentDescription(modeLabel);
            this.searchModeButton.setText(mode);
        }
    }

    @Override
    public final void finish() {
        // The fade transition is applied after super.finish, so it replaces the default exit
        // animation.
        super.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public final void onBackPressed() {
        EditText editText = GlobalSearchActivity.findEditText(this.searchView);
        // The checks run in order and the first match consumes the press: a visible keyboard over
        // a focused search box is hidden, focus in the results moves to the selected filter, focus
        // in the keywords moves to the search view, and anything else gets default handling.
        boolean searchInputFocused = editText != null && editText.hasFocus() || this.searchView.hasFocus();
        if (searchInputFocused && this.keyboardShown) {
            Log.d("GlobalSearchActivity",
                    "onBackPressed: Clavier visible et recherche focusée -> hideKeyboard() uniquement.");
            this.hideKeyboard2();
            return;
        }
        // When hasFocus and findFocus both miss, the focused view's parent chain is walked, and
        // reaching the results list counts as focus inside it.
        boolean resultsFocused = this.resultsRecycler.hasFocus() || this.resultsRecycler.findFocus() != null;
        if (!resultsFocused) {
            View current = this.getCurrentFocus();
            if (current != null) {
                ViewParent parent = current.getParent();
                while (parent != null) {
                    if (parent == this.resultsRecycler) {
                        resultsFocused = true;
                        break;
                    }
                    parent = parent.getParent();
                }
            }
        }
        // Needs a selected filter button; without one, the press falls through to the keyword
        // check.
        if (resultsFocused && this.selectedFilterButton != null) {
            Log.d("GlobalSearchActivity",
                    "onBackPressed: Focus sur RecyclerView -> déplacement vers filtres");
            this.selectedFilterButton.requestFocus();
            return;
        }
        boolean keywordsFocused = this.keywordsRecycler.hasFocus() || this.keywordsRecycler.findFocus() != null;
        if (keywordsFocused) {
            Log.d("GlobalSearchActivity",
                    "onBackPressed: Focus sur Keywords -> déplacement vers SearchView");
            this.searchView.requestFocus();
            return;
        }
        Log.d("GlobalSearchActivity",
                "onBackPressed: Aucune condition spécifique -> super.onBackPressed()");
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_global_search);
        this.settingsRepo = SettingsStore.getInstance(this);
        this.database = AppDatabase.getInstance(this);
        // extra_start_voice_search asks for voice search at launch; the flag is cleared later if
        // recognition turns out to be unavailable.
        boolean autoStartVoice = this.getIntent() != null
                && this.getIntent().getBooleanExtra("extra_start_voice_search", false);
        this.startVoiceSearchPending = autoStartVoice;
        this.searchCoordinator = new SearchOptimizer(this.database);
        // The coordinator is built on the database and given a DelegatingHandler that refers back
        // to this activity.
        this.searchCoordinator.listener = new DelegatingHandler(this, 13);
        this.slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_keyword);
        this.slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_keyword);
        this.searchView = (SearchView) this.findViewById(R.id.globalSearchView);

        this.resultsRecycler = (RecyclerView) this.findViewById(R.id.rvSearchResults);
        this.keywordsRecycler = (RecyclerView) this.findViewById(R.id.rvRecentKeywords);
        this.loadingContainer = (LinearLayout) this.findViewById(R.id.loadingContainer);
        this.emptyStateContainer = (LinearLayout) this.findViewById(R.id.emptyStateContainer);
        this.emptyMessageView = (TextView) this.findViewById(R.id.tvEmptyMessage);

        this.filterAllButton = (Button) this.findViewById(R.id.filterAll);
        this.filterMoviesButton = (Button) this.findViewById(R.id.filterMovies);
        this.filterSeriesButton = (Button) this.findViewById(R.id.filterSeries);
        this.filterEpgButton = (Button) this.findViewById(R.id.filterEPG);
        this.filterProgramsButton = (Button) this.findViewById(R.id.filterPrograms);
        this.searchModeButton = (Button) this.findViewById(R.id.searchModeButton);
        this.voiceSearchButton = (ImageButton) this.findViewById(R.id.voiceSearchButton);

        View searchInputLayout = findViewById(R.id.searchInputContainer);
        View searchTriggerLayout = findViewById(R.id.searchTrigger);
        // The input starts hidden only when both the input container and the trigger exist;
        // clicking the trigger is then the way in.
        if (searchInputLayout != null && searchTriggerLayout != null) {
            searchInputLayout.setVisibility(View.GONE);
            searchTriggerLayout.setOnClickListener(new GlobalSearchClickListener(this, 0));
        }

        this.searchView.setIconified(false);
        this.searchView.setQueryHint(this.getString(R.string.ui_rechercher_des_films_series_chaines_tv));

        // Looks up the search widget's close button. If it is not found, the button is left
        // unstyled.
        int closeButtonId = androidx.appcompat.R.id.search_close_btn;
        ImageView closeButton = (ImageView) this.searchView.findViewById(closeButtonId);
        if (closeButton != null) {
            closeButton.setImageResource(R.drawable.ic_clear);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            layoutParams.rightMargin = this.getResources()
                    .getDimensionPixelSize(R.dimen.search_icon_margin);
            closeButton.setLayoutParams(layoutParams);
        }

        EditText editText = GlobalSearchActivity.findEditText(this.searchView);
        // When the EditText is found, it is styled and given click and key listeners; otherwise
        // only the SearchView gets a click listener.
        if (editText != null) {
            editText.setTextColor(this.getResources().getColor(R.color.white));
            editText.setHintTextColor(this.getResources().getColor(R.color.search_hint_color));
            editText.setTextSize(2, 16.0f);
            editText.setImeHintLocales(new LocaleList(Locale.getDefault()));
            editText.setOnClickListener(new GlobalSearchClickListener(this, 1));
            editText.setOnKeyListener(new GlobalSearchKeyListener(this, 1));
        } else {
            this.searchView.setOnClickListener(new GlobalSearchClickListener(this, 2));
        }
        this.searchView.setOnQueryTextListener(new ListenerAdapter(this, 13));
        this.searchView.setOnKeyListener(new KeyListener(this, editText, 5));

        // The grid starts with three spans; updateColumnCount can change the count later, and
        // SpanSizeLookupImpl sets how many spans each position takes.
        NonScrollingGridLayoutManager layoutManager = new NonScrollingGridLayoutManager(3);
        this.resultsRecycler.setLayoutManager(layoutManager);
        this.resultsRecycler.setHasFixedSize(true);

        layoutManager.setSpanSizeLookup(new SpanSizeLookupImpl(this, layoutManager));
        this.resultsRecycler.addItemDecoration(new SearchGridSpacing());

        this.resultsAdapter = new SearchResultsAdapter(this);
        this.resultsAdapter.setOnItemClickListener(
                new f_2(10));
        this.resultsAdapter.setOnItemLongClickListener(new GlobalSearchCallbacks(this));
        MutableLiveData liveData = this.searchResultsLiveData;
        // Observer kind 0 is registered on the results LiveData for the activity's lifetime; kind
        // 2 is added later, and only when a playlist is selected.
        liveData.observe(this, new GlobalSearchObserver(this, 0));
        this.resultsAdapter.setOnLoadMoreListener(new GlobalSearchCallbacks(this));

        this.resultsRecycler.setAdapter(this.resultsAdapter);

        this.resultsRecycler.setItemViewCacheSize(20);
        this.resultsRecycler.setDrawingCacheEnabled(true);
        this.resultsRecycler.setDrawingCacheQuality(1048576);

        this.resultsRecycler.addOnScrollListener(new h_2(this, 5));

        this.resultsRecycler.setOnKeyListener(new GlobalSearchKeyListener(this, 0));

        SharedPreferences filterPrefs = this.getSharedPreferences("IPTVPrefs", 0);
        // The saved default filter picks the initially selected button: "channels" maps to the EPG
        // button, unknown values map to All, and All also covers a lookup that returned null.
        String filter = filterPrefs.getString("default_search_filter", "all");
        this.searchFilter = filter;
        Button button = null;
        switch (filter) {
            case "movies":
                button = filterMoviesButton;
                break;
            case "series":
                button = filterSeriesButton;
                break;
            case "channels":
                button = filterEpgButton;
                break;
            case "programs":
                button = filterProgramsButton;
                break;
            case "all":
            default:
                button = this.filterAllButton;
        }
        this.selectedFilterButton = button != null ? button : this.filterAllButton;

        List<Button> filterButtons = Arrays.asList(this.filterAllButton, this.filterMoviesButton,
                this.filterSeriesButton, this.filterEpgButton, this.filterProgramsButton);
        // One FilterUpdater is shared by all five click listeners, which pass indexes 0 to 4, and
        // it is called directly once below to apply the initial selection.
        FilterUpdater filterButtonListener = new FilterUpdater(this, filterButtons, 2);

        this.filterAllButton.setOnClickListener(new FilterClickListener(this, filterButtonListener, 0));
        this.filterMoviesButton.setOnClickListener(new FilterClickListener(this, filterButtonListener, 1));
        this.filterSeriesButton.setOnClickListener(new FilterClickListener(this, filterButtonListener, 2));
        this.filterEpgButton.setOnClickListener(new FilterClickListener(this, filterButtonListener, 3));
        this
                .filterProgramsButton.setOnClickListener(new FilterClickListener(this, filterButtonListener, 4));

        for (Button b : filterButtons) {
            b.setOnFocusChangeListener(new FocusStyler(5));
            b.setOnKeyListener(new GlobalSearchKeyListener(this, 2));
        }

        filterButtonListener.accept(this.selectedFilterButton);

        // The mode list holds a single button, and the loop below marks it as both selected and
        // activated.
        List<Button> modeButtons = Arrays.asList(new Button[]{this.searchModeButton});
        this.currentModeButton = this.searchModeButton;
        // Forces title mode on every launch, overriding the field default of "all".
        this.searchMode = "title";
        this.searchModeButton.setOnClickListener(new GlobalSearchClickListener(this, 4));

        for (Button btn : modeButtons) {
            btn.setOnFocusChangeListener(new FocusStyler(5));
            btn.setOnKeyListener(new GlobalSearchKeyListener(this, 4));
        }

        Button currentModeButton = this.searchModeButton;
        Iterator<Button> modeButtonIterator = modeButtons.iterator();
        while (modeButtonIterator.hasNext()) {
            Button modeButton = modeButtonIterator.next();
            modeButton.setSelected(modeButton == currentModeButton);
            modeButton.setActivated(modeButton == currentModeButton);
        }
        this.currentModeButton = currentModeButton;
        this.updateSearchModeLabel();

        View searchTriggerForFocus = this.findViewById(R.id.searchTrigger);
        if (searchTriggerForFocus != null) {
            searchTriggerForFocus.requestFocus();
        }

        // The voice button is wired only when recognition is available; otherwise it is hidden and
        // any pending auto-start is cancelled, so maybeStartVoiceSearch later does nothing.
        if (this.voiceSearchButton != null) {
            boolean available = false;
            try {
                available = SpeechRecognizer.isRecognitionAvailable(this);
            } catch (Exception exception) {
                // empty catch block
            }
            if (available || this.isSpeechRecognitionAvailable()) {
                this.voiceSearchButton.setOnClickListener(new GlobalSearchClickListener(this, 3));
                this.voiceSearchButton.setOnKeyListener(new GlobalSearchKeyListener(this, 3));
            } else {
                this.voiceSearchButton.setVisibility(View.GONE);
                this.startVoiceSearchPending = false;
            }
        }

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.keywordsRecycler.setLayoutManager(horizontalLayoutManager);

        // The keyword adapter's fields are set directly before its listeners are attached, so it
        // starts enabled with an empty list.
        ColorStyle adapter = new ColorStyle();
        adapter.keywords = new ArrayList<>();
        adapter.enabled = true;
        adapter.context = this;
        this.keywordAdapter = adapter;
        this.keywordAdapter.setOnKeywordClickListener(new GlobalSearchCallbacks(this));
        this.keywordAdapter.setOnClearAllClickListener(new GlobalSearchCallbacks(this));
        this.keywordsRecycler.setAdapter(this.keywordAdapter);

        // Recent keywords come from the settings store's LiveData through observer kind 1.
        this.settingsRepo.keywords.observe(this, new GlobalSearchObserver(this, 1));

        // The background call runs only when a playlist is selected (-1 means none). Results are
        // delivered on the main thread through observeOn.
        long l = SessionManager2.getInstance(this).getPlaylistId();

        if (l != -1L) {
            EpgSearchCall searchCall = new EpgSearchCall(this, l, 0);
            Single source = Single.fromCallable(searchCall).subscribeOn(Schedulers.io());

            Scheduler mainScheduler = Schedulers.from(getMainExecutor());

            f_2 onSuccess = new f_2(8);
            f_2 onError = new f_2(9);

            ConsumerSingleObserver observer = new ConsumerSingleObserver(onSuccess, onError);

            // A NullPointerException is rethrown unchanged. Any other failure first goes through
            // Exceptions.throwIfFatal and is then wrapped as the cause of a new NullPointerException, so
            // callers only ever see that one type from this subscription.
            try {
                source.observeOn(mainScheduler).subscribe(observer);
            } catch (NullPointerException nullPointerException) {
                throw nullPointerException;
            } catch (Throwable throwable) {
                Exceptions.throwIfFatal(throwable);
                NullPointerException nullPointerException = new NullPointerException("subscribeActual failed");
                nullPointerException.initCause(throwable);
                throw nullPointerException;
            }
            // Added to disposables so that clear in onDestroy disposes the subscription if it has
            // not finished yet.
            this.disposables.add(observer);
            liveData.observe(this, new GlobalSearchObserver(this, 2));
        }

        View searchTrigger = this.findViewById(R.id.searchTrigger);
        // With a trigger view, a UiTask is posted to it to run later on the UI thread; without
        // one, the input is shown at once and any pending voice search is started.
        if (searchTrigger != null) {
            searchTrigger.post(new UiTask(this, searchTrigger, 24));
        } else {
            this.showSearchInput();
            this.maybeStartVoiceSearch();
        }

        // Paired with the removal in onDestroy, which uses the same listener instance.
        this.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Film, series and channel favourites are each watched by their own observer, kinds 3, 4
        // and 5.
        FavoriteRepository.getInstance(this).movieFavorites.observe(this, new GlobalSearchObserver(this, 3));
        FavoriteRepository.getInstance(this).serieFavorites.observe(this, new GlobalSearchObserver(this, 4));
        FavoriteRepository.getInstance(this).channelFavorites.observe(this, new GlobalSearchObserver(this, 5));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The recognizer is destroyed and the field nulled, so a later startVoiceRecognition would
        // create a fresh one.
        if (this.speechRecognizer != null) {
            this.speechRecognizer.destroy();
            this.speechRecognizer = null;
        }
        // clear disposes every held subscription but leaves the container usable.
        this.disposables.clear();
        // Clears the coordinator's markers and its handler callbacks, then invalidates its
        // generation under the lock, the same way startSearch does.
        if (this.searchCoordinator != null) {
            this.searchCoordinator.epgMarker.clear();
            this.searchCoordinator.mainHandler.removeCallbacksAndMessages(null);
            synchronized (this.searchCoordinator.syncLock) {
                this.searchCoordinator.generation.set(-1L);
                this.searchCoordinator.cancelPending();
            }
        }
        if (this.pendingFocusTask != null) {
            this.mainHandler.removeCallbacks(this.pendingFocusTask);
            this.pendingFocusTask = null;
        }
        // Removes every callback and message still on mainHandler, including the focus task
        // already removed above.
        this.mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running searches, and the pool accepts no new tasks afterwards.
        this.searchExecutor.shutdownNow();
        SharedPreferences prefs = this.getSharedPreferences("IPTVPrefs", 0);
        // db_in_use_by_ui is cleared only when no update is running; during an update the flag is
        // left as it is.
        boolean isUpdating = prefs.getBoolean("is_updating", false);
        if (!isUpdating) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("db_in_use_by_ui", false);
            editor.apply();
        } else {
            Log.d("GlobalSearchActivity", "Mise à jour en cours - conservation de la base de données");
        }
        // The database reference is dropped, so code that runs after onDestroy cannot reach it
        // through this field.
        this.database = null;
        this.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either of these two key codes opens voice search, and the event is consumed.
        if (keyCode == 231 || keyCode == 84) {
            this.launchVoiceSearch();
            return true;
        }
        // A repeated key code 4, with a repeat count of at least 1, opens an exit confirmation
        // dialog; a single press falls through to the default handling.
        if (keyCode == 4 && event.getRepeatCount() >= 1) {
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_exit_app, null);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvExitTitle);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvExitMessage);
            Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
            Button btnConfirm = (Button) dialogView.findViewById(R.id.btnConfirm);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setView(dialogView);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            // Each button is wired only if it exists in the layout; the confirm button gets focus
            // after show so that a remote lands on it.
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new DialogDismissListener4(dialog, 4));
            }
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new MultiClickListener(this, dialog, 19));
            }
            dialog.show();
            if (btnConfirm != null) {
                btnConfirm.requestFocus();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // launched the activity.
        this.setIntent(intent);
        if (intent != null && intent.getBooleanExtra("extra_start_voice_search", false)) {
            this.startVoiceSearchPending = true;
            this.maybeStartVoiceSearch();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // Recognition starts only when the first result is 0; an empty results array, as on an
            // interrupted request, shows the permission-required toast.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.startVoiceRecognition();
            } else {
                Toast.makeText(this, this.getString(R.string.toast_voice_permission_required),
                        0).show();
            }
        }
    }

    public final void updateColumnCount() {
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        View searchLayout = this.findViewById(R.id.globalSearchView);
        int searchBoxHeight = searchLayout.getRootView().getHeight();
        int keywordsHeight = this.keywordsRecycler.getVisibility() == View.VISIBLE
                ? this.keywordsRecycler.getHeight()
                : 0;
        View filterLayout = this.findViewById(R.id.filterContainer);
        int filterHeight = filterLayout != null ? filterLayout.getHeight() : 0;
        int availableWidth = screenWidth;
        int cardWidth = this.getResources().getDimensionPixelSize(R.dimen.search_card_width);
        // The column count is the screen width divided by the card width, with a floor of two; for
        // example, 1920 px with 300 px cards gives 6, while 1000 px cards give 1, which is raised
        // to 2.
        int columns = Math.max(2, availableWidth / cardWidth);
        int finalColumns = columns;
        GridLayoutManager layoutManager = (GridLayoutManager) this.resultsRecycler
                .getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setSpanCount(finalColumns);
        }
        // A full rebind redraws the items at the new span count.
        this.resultsAdapter.notifyDataSetChanged();
    }

    public final boolean isSpeechRecognitionAvailable() {
        try {
            // A missing package manager or any exception means unavailable; otherwise recognition
            // is available when at least one activity resolves the speech intent.
            if (this.getPackageManager() == null) {
                return false;
            }
            Intent probe = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(probe, 65536);
            return list != null && !list.isEmpty();
        } catch (Exception exception) {
            return false;
        }
    }

    public final int getSearchModeCode() {
        String string = this.searchMode;
        // Maps title to 0, description to 1 and all to 2; any unknown value falls back to 0, the
        // same code as title.
        switch (string) {
            case "title":
                return 0;
            case "all":
                return 2;
            case "description":
                return 1;
            default:
                return 0;
        }
    }

    public final boolean hasUserSession() {
        SessionManager2 sm = SessionManager2.getInstance(this);
        long userId = sm.getUserId();
        long sessionId = sm.getPlaylistId();
        // Both the user id and the playlist id must be set, meaning not -1; if either is missing,
        // an error toast is shown and false is returned.
        if (userId == -1L || sessionId == -1L) {
            Toast.makeText(this, this.getString(R.string.text_erreur_session_utilisateur), 0).show();
            return false;
        }
        return true;
    }

    public final void hideKeyboard2() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to use, so nothing is hidden.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public final boolean isCurrentSearch(long searchId) {
        // Returns true only for the id of the latest startSearch; any earlier id returns false
        // once a newer search has started.
        return searchId == this.activeSearchId;
    }

    public final void maybeStartVoiceSearch() {
        if (!this.startVoiceSearchPending) {
            return;
        }
        // The flag is cleared first, so repeated calls launch at most once per request.
        this.startVoiceSearchPending = false;
        View decorView = this.getWindow().getDecorView();
        if (decorView != null) {
            // ToastRunnable kind 3 is posted to the decor view to run later on the UI thread;
            // launchVoiceSearch is called directly only when there is no decor view.
            decorView.post(new ToastRunnable(this, 3));
        } else {
            this.launchVoiceSearch();
        }
    }

    public final void showSearchInput() {
        View inputContainer = this.findViewById(R.id.searchInputContainer);
        if (inputContainer == null) {
            return;
        }
        // Returns early when the container is missing or its visibility code is already 0, so a
        // repeated call does not restart the fade.
        if (inputContainer.getVisibility() == 0) {
            return;
        }
        inputContainer.setVisibility(View.VISIBLE);
        // Fades from transparent to opaque over 150 ms, then runs ToastRunnable kind 0.
        inputContainer.setAlpha(0.0f);
        inputContainer.animate().alpha(1.0f).setDuration(150L).withEndAction(new ToastRunnable(this, 0))
                .start();
    }
}
