/*
 * A base fragment for a TV programme guide. It builds the day and part-of-day filters, sets up the
 * channel grid and the timeline row, and drives both from the shared schedule object
 * programManager, whose time window and channel data it listens to. Every change of screen goes
 * through the state setter, which picks a child of the content animator and runs a slide-out then
 * slide-in of the view-mode switcher, coordinated by contentHidden, awaitingTransitionEnd and
 * pendingReentry. Subclasses supply loadSchedules, onDateSelected and the click handlers; results
 * come back through onSchedulesUpdated and onTimeRangeUpdated, which rebuild rows, turn
 * milliseconds into pixels with WIDTH_PER_HOUR and scroll the timeline. Time-zone listening, a
 * repeating time-indicator runnable and a one-minute refresh task are started in onResume and
 * stopped in onPause and onDestroyView.
 */
package com.albevo.wave_iptv

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.GuideState
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewAnimator
import android.widget.ViewSwitcher

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oscar.flix.R

import app.ui.AppContextProvider
import guide.ChildFocusListener
import app.ui.DefaultClock
import app.ui.LoadingState
import app.ui.ContentState
import app.ui.ErrorState
import app.ui.FilterOption
import app.ui.GridAdapter
import app.ui.LifecycleCallbacks
import app.ui.ChannelSchedule as ListController
import app.ui.LockedMessage
import app.ui.ProgramEntry
import app.ui.ProgramGuideAdapter
import guide.ScheduleListener
import guide.ScheduleSelectionListener
import app.ui.SelectionListAdapter
import guide.TimelineScrollListener

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.threeten.bp.DateTimeException
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

import app.util.AppUtils
import app.util.TimeZoneChangeListener
import app.util.TimeZoneSettings
import app.util.ZoneGuard

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max

/**
 * Acts as the grid's focus and selection listener and as a listener of programManager; it adds
 * itself to programManager.listeners in onCreateView and removes itself in onDestroyView.
 */
abstract class ProgramGuideFragment<ProgramType : Any> : Fragment(), LifecycleCallbacks, ChildFocusListener,
    ScheduleSelectionListener, TimelineScrollListener, ScheduleListener {

    /**
     * When false, updateTimeIndicator hides the indicator in every state.
     */
    private val INDICATOR_DISPLAY_ENABLED = true

    /**
     * False until the first onSchedulesUpdated. While false, entering LoadingState fades the
     * content with the initial-load variant, and schedule updates do not call scrollToNow.
     * onViewCreated sets it back to false.
     */
    private var initialLoadComplete = false
    /**
     * Set once a later schedule update has called scrollToNow; while true, further updates log a
     * warning and do not scroll. A restored view resets it to false.
     */
    var didScrollToBestProgramme = false
    /**
     * Cached grid view, filled lazily by requireGridView and getGridViewOrNull and cleared in
     * onDestroyView so no destroyed view is kept.
     */
    private var gridView: ProgramGuideGridView? = null
    /**
     * Set by onSchedulesUpdated just before scrollToNow. While set, onTimeRangeUpdated never skips
     * a small scroll and does not restore the indicator update, and LoadingState fades the
     * content. It is cleared by the first scroll target beyond 1000 px.
     */
    var groupChangeInProgress = false // Flag pour identifier un changement de groupe

    // Tracking du job en attente pour pouvoir l'annuler
    private var pendingJob: Job? = null

    /**
     * Multiplied by programRowHeight to give the grid's window alignment offset; for example row 2
     * with 120 px rows puts the focused row 240 px from the top.
     */
    private var selectionRow: Int = 0
    private var programRowHeight: Int = 0
    /**
     * True once the slide-out has finished and the switcher is GONE and pushed down by its height;
     * showContentIfReady slides in only while this is true.
     */
    private var contentHidden = false
    /**
     * True from the start of a slide-out until a slide-in starts or resetViewState runs; a second
     * showContent during the slide-out returns early because of it.
     */
    private var awaitingTransitionEnd = false
    /**
     * Records a slide-in asked for before the slide-out finished, so that the ContentState branch
     * of the state setter asks again.
     */
    private var pendingReentry = false
    /**
     * Cancelled and cleared whenever the overlay is shown, hidden or reset, so that no running
     * animation of it overrides the new alpha.
     */
    var loadingAnimator: android.animation.ValueAnimator? = null
    private var lastSelectedDate: LocalDate? = null

    // Largeur en pixels d'une heure de programme
    private var WIDTH_PER_HOUR = 0

    /**
     * Asks ZoneGuard on every call instead of reading the zone field, so the adapters and labels
     * get the zone ZoneGuard resolves for the current context, which is null once the fragment is
     * detached.
     */
    fun getZoneId(): ZoneId {
        return ZoneGuard.resolveZone(context)
    }

    /**
     * Without the renamed JVM getter, this property's getter would have the same JVM signature as
     * getTimelineRow() and the class would not compile.
     */
    @get:JvmName("timelineRowView")
    val timelineRow: ProgramGuideTimelineRow? get() = getTimelineRow()

    /**
     * Looks the row up on every call, so it is null before onCreateView returns and after the view
     * is destroyed.
     */
    fun getTimelineRow(): ProgramGuideTimelineRow? {
        return view?.findViewById(R.id.programguide_time_row)
    }

    /**
     * Applique une nouvelle zone horaire dans l'UI, met à jour les adapters et les labels.
     * Si [force] est vrai, ré-applique même si la zone n'a pas changé.
     */
    fun applyZone(newZone: ZoneId, force: Boolean = false) {
        val previous = zone
        // A repeated zone is ignored unless force is set, so a listener firing with an unchanged
        // zone costs nothing.
        if (!force && previous == newZone) return
        zone = newZone

        // Recomputes the day bounds and the visible window first, because the adapter, the labels
        // and the offset below all read programManager's times.
        updateTimeRange()

        viewLifecycleOwner.lifecycleScope.launch {
        }

        // An existing adapter is kept and only told the new zone; a new adapter is installed only
        // when the row has none.
        val adapter = getTimelineRow()?.adapter as? ProgramGuideAdapter
        if (adapter != null) {
            adapter.zoneId = getZoneId()
            adapter.notifyDataSetChanged()
        } else {
            getTimelineRow()?.adapter = ProgramGuideAdapter(resources, getZoneId())
        }

        updateDateLabel()
        updateTimeIndicatorNow(this)
        updatePartOfDayFilter()

        // Dropped so that DefaultClock cannot reuse a cached zone after the change.
        DefaultClock.zoneCache = null
        // Runs after updateTimeRange so adjustmentPixels uses the new day start and the new
        // schedule start.
        updateTimelineOffset()

        // loadSchedules runs only while the fragment is attached, since a detached fragment has no
        // view or resources to load into.
        if (isAdded) {
            loadSchedules()
        }
    }

    /**
     * The getter is the plain field. The setter shows the matching animator child, runs or cancels
     * the switcher transition, and then fades the date label, the timeline row and the time
     * indicator to targetAlpha over 500 ms.
     */
    var state: GuideState = LoadingState.INSTANCE
        set(value) {
            field = value
            // Fading applies only to LoadingState, on the first load or while a group
            // change or slide-out is under way. In every other case the view state is reset with
            // no animation.
            val shouldFadeContentForInitialLoad = value == LoadingState.INSTANCE && !initialLoadComplete
            val shouldFadeContentForGroupChange = value == LoadingState.INSTANCE &&
                (groupChangeInProgress || awaitingTransitionEnd)
            val shouldFadeContent = shouldFadeContentForInitialLoad || shouldFadeContentForGroupChange

            // Stays 1 for ContentState and LoadingState; ErrorState and LockedMessage set it to 0
            // so the date label, timeline and indicator fade out behind the message.
            var targetAlpha = 1.0f
            when {
                // Child 3 holds the guide content, the same child that LoadingState
                // shows. If a transition is under way the switcher is slid back in; otherwise only
                // the loading views are hidden.
                value == ContentState.INSTANCE -> {
                    getContentAnimator()?.displayedChild = 3
                    // Any of these flags means a slide-out has run or is running, so the switcher
                    // must be brought back in; otherwise only the loading views are faded away.
                    if (contentHidden || awaitingTransitionEnd || pendingReentry) {
                        showContentIfReady()
                    } else {
                        hideLoadingMessage()
                        hideLoadingOverlay()
                    }
                }
                value is ErrorState -> {
                    // A null message falls back to the generic fetch-error string; either way
                    // child 1 shows it.
                    if (value.errorMessage == null) {
                        getView()?.findViewById<TextView>(R.id.programguide_error_message)?.setText(R.string.programguide_error_fetching_content)
                    } else {
                        getView()?.findViewById<TextView>(R.id.programguide_error_message)?.text = value.errorMessage
                    }
                    getContentAnimator()?.displayedChild = 1
                    resetViewState()
                    targetAlpha = 0.0f
                }
                value is LockedMessage -> {
                    getView()?.findViewById<TextView>(R.id.programguide_locked_message)?.text = value.message
                    getContentAnimator()?.displayedChild = 2
                    resetViewState()
                    targetAlpha = 0.0f
                }
                value == LoadingState.INSTANCE -> {
                    getContentAnimator()?.displayedChild = 3
                    // On the first load showContent receives true, so the slide-in that follows
                    // the slide-out runs at once rather than in a coroutine; a group-change fade
                    // receives false.
                    if (shouldFadeContent) {
                        showContent(shouldFadeContentForInitialLoad)
                    } else {
                        resetViewState()
                    }
                }
            }

            // listOfNotNull drops views that are missing, for example while there is no view at
            // all.
            val itemsToAnimate = listOfNotNull(
                getCurrentDateView(),
                getTimelineRow(),
                getCurrentTimeIndicator()
            )

            itemsToAnimate.forEach { view ->
                view.animate().cancel() // Annule les animations précédentes pour éviter les conflits
                view.animate().alpha(targetAlpha).setDuration(500)
            }
        }

    /**
     * Starts a slide-out of the switcher and fades the loading overlay in; the slide-in is
     * requested through runWhenReady as soon as the slide-out ends.
     */
    private fun showContent(group: Boolean) {
        val switcher = view?.findViewById<ViewSwitcher>(R.id.view_mode_switcher)
        if (switcher == null) return

        // A slide-out is already running, so a second one is not started.
        if (awaitingTransitionEnd && !contentHidden) {
            return
        }

        // Already slid out: only the slide-in is needed.
        if (contentHidden) {
            runWhenReady(group)
            return
        }

        pendingReentry = false
        // The overlay starts at alpha 0 and fades to 0.85 over 300 ms, after any earlier overlay
        // animation has been cancelled.
        getLoadingOverlay()?.let { overlay ->
            overlay.visibility = View.VISIBLE
            overlay.animate().cancel()
            loadingAnimator?.cancel()
            loadingAnimator = null
            overlay.alpha = 0f
            overlay.animate()
                .alpha(0.85f)
                .setDuration(300)
                .setInterpolator(LinearInterpolator())
                .withEndAction { }
                .start()
        }

        val height = switcher.height
        // A switcher that has not been laid out has height 0 and cannot be pushed down by its
        // height, so a slide-in is queued and showContent runs again after the next layout pass.
        if (height == 0) {
            runWhenReady(group)
            switcher.post {
                showContent(group)
            }
            return
        }

        // Set before the animation starts, so a call made during the 300 ms slide returns early
        // above.
        awaitingTransitionEnd = true
        switcher.animate().cancel()
        val targetHeight = height.toFloat()
        switcher.visibility = View.VISIBLE
        switcher.translationY = 0f
        switcher.alpha = 1f
        // Slides down by its own height while fading out; for a 600 px switcher translationY goes
        // from 0 to 600.
        switcher.animate()
            .translationY(targetHeight)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .withEndAction {
                // Final values are set again in the end action so the switcher sits fully
                // off-screen even if the animation was cut short.
                switcher.visibility = View.GONE
                switcher.translationY = targetHeight
                contentHidden = true
                runWhenReady(group)
            }
            .start()
    }

    /**
     * Slides the switcher back in. If it has not finished sliding out, this only records
     * pendingReentry, and the ContentState branch of the state setter calls it again.
     */
    fun showContentIfReady() {
        val switcher = view?.findViewById<ViewSwitcher>(R.id.view_mode_switcher) ?: return
        // Retries after layout, because the start translation below uses the height.
        if (switcher.height == 0) {
            switcher.post { showContentIfReady() }
            return
        }
        // The slide-out is still running; pendingReentry makes the ContentState branch of the
        // state setter call this again.
        if (!contentHidden) {
            pendingReentry = true
            return
        }

        // Transition flags are cleared before the animation so showContent can start a new
        // slide-out right after this one.
        pendingReentry = false
        awaitingTransitionEnd = false
        hideLoadingMessage()
        hideLoadingOverlay()

        switcher.animate().cancel()
        // Starts from where the slide-out left the switcher; if it sits at 0, for example after
        // resetViewState, it starts one full height below so it still slides up.
        val startTranslation = switcher.translationY.takeIf { it != 0f } ?: switcher.height.toFloat()
        switcher.translationY = startTranslation
        switcher.alpha = 0f
        switcher.visibility = View.VISIBLE

        switcher.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(LinearInterpolator())
            .withEndAction {
                // Only the end action marks the content as shown, so a slide-out asked for during
                // the slide-in sees contentHidden still true and goes straight to re-entry.
                switcher.translationY = 0f
                contentHidden = false
            }
            .start()
    }

    private fun runWhenReady(group: Boolean) {
        // Only one queued slide-in is kept; a newer request cancels the older one.
        pendingJob?.cancel()
        val action = { showContentIfReady() }
        // true runs the slide-in synchronously; otherwise it runs in the view lifecycle scope, so
        // it is cancelled when the view is destroyed. viewLifecycleOwner throws when there is no
        // view.
        if (group) {
            action.invoke()
        } else {
            pendingJob = viewLifecycleOwner.lifecycleScope.launch {
                action.invoke()
            }
        }
    }

    /**
     * Resets all transition flags and loading views, then sets ContentState. reason only controls
     * logging.
     */
    private fun forceShowContent(reason: String? = null) {
        if (reason != null) {
            // The channel count is only logged; any exception while reading it shows as -1.
            val ct = try { programManager.channels.size } catch (e: Exception) { -1 }
            val st = state
            Log.d(
                logTag,
                "forceShowContent: $reason state=$st channels=$ct overlayVisible=${isOverlayVisible()} transition(pendingReentry=$pendingReentry awaitingEnd=$awaitingTransitionEnd hidden=$contentHidden)"
            )
        }
        // Flags are reset first so that the ContentState branch sees no transition and only fades
        // the loading views instead of starting a slide-in.
        resetViewState()
        state = ContentState.INSTANCE
    }

    /**
     * A loading view counts as shown only when it is visible and above 0.01 alpha, so one that has
     * faded to almost nothing does not trigger recovery.
     */
    private fun isOverlayVisible() =
        getLoadingOverlay()?.let { it.isVisible && it.alpha > 0.01f } == true ||
            getLoadingMessageView()?.let { it.isVisible && it.alpha > 0.01f } == true


    /**
     * Fades the overlay to 0 over 300 ms and only then sets it GONE, after cancelling any overlay
     * animation already running.
     */
    protected fun hideLoadingOverlay() {
        getLoadingOverlay()?.let { overlay ->
            overlay.animate().cancel()
            loadingAnimator?.cancel()
            loadingAnimator = null
            overlay.animate()
                .alpha(0f)
                .setDuration(300)
                .setInterpolator(LinearInterpolator())
                .withEndAction {
                    overlay.visibility = View.GONE
                    overlay.alpha = 0f
                }
                .start()
        }
    }

    protected fun hideLoadingMessage() {
        // Annuler tout job en attente
        pendingJob?.cancel()
        pendingJob = null

        getLoadingMessageView()?.let { textView ->
            textView.animate().cancel()
            // An already hidden message is set to its final values without an animation; a visible
            // one fades out over 150 ms.
            if (!textView.isVisible && textView.alpha <= 0f) {
                textView.visibility = View.GONE
                textView.alpha = 0f
            } else {
                textView.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction {
                        textView.isVisible = false
                        textView.alpha = 0f
                    }
                    .start()
            }
        }
    }

    /**
     * Snaps every transition view to its final shown or hidden value without animation and clears
     * all transition flags; used when no fade is wanted.
     */
    private fun resetViewState() {
        pendingReentry = false
        awaitingTransitionEnd = false
        contentHidden = false
        hideLoadingMessage()
        loadingAnimator?.cancel()
        loadingAnimator = null

        getLoadingOverlay()?.let { overlay ->
            overlay.animate().cancel()
            overlay.alpha = 0f
            overlay.visibility = View.GONE
        }

        view?.findViewById<ViewSwitcher>(R.id.view_mode_switcher)?.let { switcher ->
            switcher.animate().cancel()
            switcher.translationY = 0f
            switcher.alpha = 1f
            switcher.visibility = View.VISIBLE
        }
    }

    /**
     * Children used here: 1 for errors, 2 for the locked message, 3 for the guide content that
     * LoadingState and ContentState share.
     */
    private fun getContentAnimator() = view?.findViewById<ViewAnimator>(R.id.programguide_content_animator)

    // Date actuellement affichée par le guide
    var currentDate: LocalDate = run {
        // Computed once at construction in the system default zone. If that throws
        // DateTimeException, the time is built from epoch millis plus the configured offset in
        // minutes in ZoneGuard's zone; an offset of 60 adds 3,600,000 ms.
        val now = try {
            LocalDateTime.now()
        } catch (e: DateTimeException) {
            val nowMillis = System.currentTimeMillis()
            val offsetMinutes = TimeZoneSettings.getOffsetMinutes(AppContextProvider.getAppContext())
            val zone = ZoneGuard.resolveZone(AppContextProvider.getAppContext())
            LocalDateTime.ofInstant(Instant.ofEpochMilli(offsetMinutes * 60_000L + nowMillis), zone)
        }
        now.toLocalDate()
    }
    /**
     * The shared schedule: it holds the channels, the day's startTime and endTime and the visible
     * window fromUtcMillis..toUtcMillis, and it notifies the fragment of changes.
     */
    val programManager = ListController()
    private var startTimeInMillis = 0L

    /**
     * With daysAfter the day list covers offsets -7 up to 6, that is 14 entries, because until
     * excludes the upper bound.
     */
    val daysBefore = 7
    private val daysAfter = 7

    /**
     * Subclasses may move the timeline's start hour; updateTimeRange clamps the value to 0..23
     * before handing it to programManager.
     */
    protected open fun getTimelineStartHour(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.programguide_fragment, container, false)

        // Date sélectionnée - par défaut aujourd'hui + offset
        val todayInTz = try {
            ZonedDateTime.now()
        } catch (e: DateTimeException) {
            val nowMillis = System.currentTimeMillis()
            val offsetMinutes = TimeZoneSettings.getOffsetMinutes(AppContextProvider.getAppContext())
            val instant = Instant.ofEpochMilli(offsetMinutes * 60_000L + nowMillis)
            ZonedDateTime.ofInstant(instant, ZoneGuard.resolveZone(AppContextProvider.getAppContext()))
        }
        // Converted to the guide zone so that both day titles and ISO dates follow the zone the
        // guide shows.
        val tz = todayInTz.withZoneSameInstant(getZoneId())
        // Entry i is offset i-7 from today: index 7 is today and index 8 is tomorrow. apiValue is
        // the ISO yyyy-MM-dd date that the pick handler parses back into a LocalDate.
        val rangeFilters = (-daysBefore until daysAfter).map { offset ->
            when {
                // Only yesterday, today and tomorrow get relative titles; the other days use the
                // short day format. Only today is marked selected, but the dialog opens on
                // selectedDayIndex.
                useRelativeDayLabels && offset == -1 -> FilterOption(
                    displayTitle = getString(R.string.programguide_day_yesterday),
                    apiValue = isoDateFormatter.format(tz.plusDays(offset.toLong())),
                    isSelected = false
                )
                useRelativeDayLabels && offset == 0 -> FilterOption(
                    displayTitle = getString(R.string.programguide_day_today),
                    apiValue = isoDateFormatter.format(tz.plusDays(offset.toLong())),
                    isSelected = true
                )
                useRelativeDayLabels && offset == 1 -> FilterOption(
                    displayTitle = getString(R.string.programguide_day_tomorrow),
                    apiValue = isoDateFormatter.format(tz.plusDays(offset.toLong())),
                    isSelected = false
                )
                else      -> FilterOption(
                    displayTitle = getDayFormatter().format(tz.plusDays(offset.toLong())),
                    apiValue = isoDateFormatter.format(tz.plusDays(offset.toLong())),
                    isSelected = false
                )
            }
        }

        v.findViewById<View>(R.id.programguide_day_filter).run {
            // The title comes from selectedDayIndex, a fragment field, so a recreated view shows
            // the day picked last.
            findViewById<TextView>(R.id.programguide_filter_title).text = rangeFilters[selectedDayIndex].displayTitle
            setOnClickListener {
                // A pick stores the index, parses its ISO apiValue and calls changeDate before
                // updating the title.
                showSelectorDialog(
                    context = context,
                    title = getString(R.string.programguide_day_filter_selection_title),
                    filters = ArrayList(rangeFilters),
                    selectedIndex = selectedDayIndex,
                    onSelectedIndexListener = { index ->
                        selectedDayIndex = index
                        changeDate(LocalDate.parse(rangeFilters[selectedDayIndex].apiValue))
                        findViewById<TextView>(R.id.programguide_filter_title).text =
                            rangeFilters[selectedDayIndex].displayTitle
                    }
                )
            }
        }

        // Déterminer la période de la journée actuelle
        val currentHour = tz.hour

        // Hours below 12 are morning, 12 to 18 afternoon and 19 or later evening; 18:59 is
        // afternoon and 19:00 evening. updatePartOfDayFilter uses the same thresholds.
        val isMorning = currentHour < 12
        val isAfternoon = currentHour >= 12 && currentHour < 19
        val isEvening = currentHour >= 19

        val periodOptions = listOf(
            FilterOption(
                displayTitle = getString(R.string.programguide_part_of_day_morning),
                apiValue = "time_of_day_morning",
                isSelected = isMorning
            ),
            FilterOption(
                displayTitle = getString(R.string.programguide_part_of_day_afternoon),
                apiValue = "time_of_day_afternoon",
                isSelected = isAfternoon
            ),
            FilterOption(
                displayTitle = getString(R.string.programguide_part_of_day_evening),
                apiValue = "time_of_day_evening",
                isSelected = isEvening
            )
        )

        // L'index de période n'est initialisé qu'une seule fois, à partir de l'heure actuelle
        if (partOfDayIndex == -1) {
            // Set only while still -1, so a part of day picked earlier survives view recreation.
            partOfDayIndex = when {
                isMorning -> 0
                isAfternoon -> 1
                else -> 2
            }
        }

        v.findViewById<View>(R.id.programguide_time_of_day_filter).run {
            findViewById<TextView>(R.id.programguide_filter_title).text = periodOptions[partOfDayIndex].displayTitle
            setOnClickListener {
                // A pick scrolls with skipDayChange true, so even on today the guide jumps to the
                // period's start hour instead of the current time.
                showSelectorDialog(
                    context = context,
                    title = getString(R.string.programguide_part_of_day_filter_selection_title),
                    filters = ArrayList(periodOptions),
                    selectedIndex = partOfDayIndex,
                    onSelectedIndexListener = { index ->
                        partOfDayIndex = index
                        findViewById<TextView>(R.id.programguide_filter_title).text =
                            periodOptions[partOfDayIndex].displayTitle
                        scrollToNow(this@ProgramGuideFragment, true)
                    }
                )
            }
        }

        // Récupération de la ligne de sélection de la table des chaînes
        selectionRow = resources.getInteger(R.integer.programguide_selection_row)
        // Hauteur d'une ligne de programme, espace vide entre deux lignes compris
        programRowHeight = resources.getDimensionPixelSize(R.dimen.programguide_program_row_height_with_empty_space)

        // Initialisation de WIDTH_PER_HOUR avec la valeur des dimensions
        val widthPerHour = resources.getDimensionPixelSize(R.dimen.programguide_table_width_per_hour)
        // Also copied to DefaultClock.widthPerHour; onSchedulesUpdated checks that copy to know
        // the width is ready.
        WIDTH_PER_HOUR = widthPerHour
        DefaultClock.widthPerHour = widthPerHour
        Log.d(logTag, "WIDTH_PER_HOUR initialized to: $widthPerHour")

        // Forcer la mise à jour des largeurs si des chaînes sont déjà chargées
        if (programManager.channels.size > 0) {
            Log.d(logTag, "Forcing adapter update after WIDTH_PER_HOUR initialization")
            (getGridViewOrNull()?.adapter as? GridAdapter)?.rebuildRows()
        }

        // Position maximale de l'indicateur
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val channelColumnWidth = resources.getDimensionPixelSize(R.dimen.programguide_channel_column_width)
        // The indicator's right limit: for a 1920 px screen and a 300 px channel column it is 1620
        // px, beyond which Jump To Live appears.
        indicatorMaxOffset = screenWidth - channelColumnWidth

        // Every horizontal scroll of the timeline moves the time indicator along with it.
        val snapScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateTimeIndicatorNow(this@ProgramGuideFragment)
            }
        }

        val timelineRow = v.findViewById<RecyclerView>(R.id.programguide_time_row).apply {
            addOnScrollListener(snapScrollListener)
            // Only before the first load does the fragment set the initial time range here; later
            // views keep programManager's range.
            if(!viewInitialized) {
                val startTime = indicatorMaxOffset * oneHourMillis / WIDTH_PER_HOUR

                // Appel pour mettre à jour la plage horaire initiale
                updateTimeRange()
            }
        }

        v.findViewById<ProgramGuideGridView>(R.id.programguide_grid)?.let { grid ->
            grid.programManager = programManager

            // Drapeaux de focus du layout manager de la grille
            val gridLayoutManager = grid.O0
            gridLayoutManager.z = gridLayoutManager.z and 0x6000.inv()
            gridLayoutManager.z = gridLayoutManager.z and 0x1800.inv() or 0x800

            grid.setFeatureKeepCurrentProgramFocused(true)
            grid.setFeatureFocusWrapAround(false)

            grid.setOverlapStart(grid.resources.getDimensionPixelOffset(R.dimen.programguide_channel_column_width))
            grid.setChildFocusListener(this)
            grid.setScheduleSelectionListener(this)
            grid.setFocusScrollStrategy(0)
            // The focused row is kept selectionRow row-heights below the top of the grid.
            grid.setWindowAlignmentOffset(selectionRow * programRowHeight)
            grid.setWindowAlignmentOffsetPercent(-1f)
            grid.setItemAlignmentOffset(0)
            grid.setItemAlignmentOffsetPercent(-1f)
            grid.adapter = GridAdapter(grid.context, this@ProgramGuideFragment, this@ProgramGuideFragment)
        }

        // Lets programManager's updates reach onTimeRangeUpdated and onSchedulesUpdated; removed
        // in onDestroyView.
        programManager.listeners.add(this)

        // The date label starts transparent; the state setter fades it in, or a restore sets it to
        // 1 directly.
        getCurrentDateView()?.alpha = 0f
        timelineRow.adapter = ProgramGuideAdapter(resources, getZoneId()).also { a ->
            // Renseigner la base et la portée immédiatement si disponibles
            if (startTimeInMillis > 0L) {
                a.update(adjustmentPixels, startTimeInMillis, getTimelineEndMillis())
            }
        }
        timelineRow.recycledViewPool.setMaxRecycledViews(R.layout.programguide_item_time , resources.getInteger(R.integer.programguide_max_recycled_view_pool_time_row_item))

        // Configuration du bouton "Jump To Live"
        v.findViewById<View>(R.id.programguide_jump_to_live).setOnClickListener {
            scrollToNow(this@ProgramGuideFragment)
        }

        // Décalage horizontal de la timeline par rapport au padding de la page
        val pagePadding = v.resources.getDimensionPixelSize(R.dimen.programguide_page_left_padding)
        // Shifts the timeline and date label left by 60 dp minus the page padding; at density 2
        // with 48 px padding that is 120 - 48 = 72 px, so both move by -72 px.
        val leftSpace = (60 * v.resources.displayMetrics.density).toInt() - pagePadding
        if (leftSpace != 0) {
            val dateView = getCurrentDateView()
            var offset = -leftSpace.toFloat()
            timelineRow.translationX = offset
            dateView?.translationX = offset
        }

        return v
    }


    /**
     * Get channel data and schedules and prepare
     * [.onSchedulesUpdated]
     */
    protected abstract fun loadSchedules()

    /** The schedule's window moved. */
    override fun onStart2() = onTimeRangeUpdated()

    /** The schedule's channels or programmes changed. */
    override fun onStop2() = onSchedulesUpdated()

    override fun onTimeRangeUpdated() {
        // Start of the visible window measured from the start of the day. At 400 px per hour, 3 h
        // gives 10,800,000 ms, which is 1200 px; minus a 100 px column this is a scroll offset of
        // 1100.
        val targetMillis = programManager.fromUtcMillis - programManager.startTime

        // Conversion avec la valeur de WIDTH_PER_HOUR
        val targetPixelOffset = (WIDTH_PER_HOUR * targetMillis / oneHourMillis).toInt()

        // Calculer l'offset de scroll nécessaire (moins la largeur de la colonne des chaînes)
        val desiredScrollOffset = targetPixelOffset - getChannelColumnWidth()

        // Vérifier que l'offset n'est pas négatif
        val finalOffset = max(0, desiredScrollOffset)
        Log.v(logTag, "onTimeRangeUpdated: targetMillis=$targetMillis, targetPixelOffset=$targetPixelOffset, desiredScrollOffset=$desiredScrollOffset, finalScrollOffset=$finalOffset")

        // Vérifier l'état actuel de la timeline et la distance de scroll
        val timelineRow = getTimelineRow()
        val currentScrollOffset = timelineRow?.currentScrollOffset ?: 0
        // Small means a target within 1000 px that is also within 50 px of the current offset.
        val isSignificantScroll = !(finalOffset <= 1000 && abs(currentScrollOffset - finalOffset) <= 50)

        Log.d(logTag, "onTimeRangeUpdated: DEBUG - targetMillis=$targetMillis, finalScrollOffset=$finalOffset, currentScrollOffset=$currentScrollOffset, isGroupChangeInProgress=$groupChangeInProgress, isSignificantScroll=$isSignificantScroll")

        // Ne rien faire si c'est un micro-ajustement et non un scroll significatif
        // SAUF si c'est un changement de groupe
        if (!groupChangeInProgress && !isSignificantScroll && abs(currentScrollOffset - finalOffset) <= 5) {
            Log.d(logTag, "onTimeRangeUpdated: Micro-ajustement évité (current=$currentScrollOffset, target=$finalOffset).")

            updatePartOfDayFilter()
            updateDateLabel()
            return
        }

        var restorePreviousIndicatorUpdate = true

        // The first automatic scroll and group-change scrolls pass false to the timeline's
        // scrollTo; all others pass true.
        if (autoScrollPending || groupChangeInProgress) {
            restorePreviousIndicatorUpdate = false
        }

        // autoScrollPending is used once: the first range update clears it.
        if (timelineRow?.layoutManager?.itemCount == 0 || autoScrollPending) {
            autoScrollPending = false
        }

        // Log spécifique pour le changement de groupe
        if (groupChangeInProgress) {
            // The group-change flag stays set while targets are within 1000 px, so the first far
            // target still gets a forced scroll, and is cleared then.
            if (finalOffset > 1000) {
                Log.d(logTag, "onTimeRangeUpdated: Changement de groupe détecté, scroll instantané forcé vers position $finalOffset")
                groupChangeInProgress = false
            } else {
                Log.v(logTag, "onTimeRangeUpdated: Changement de groupe en cours, position initiale $finalOffset, flag gardé actif")
            }
        }

        // Subclasses can veto the scroll through shouldScrollTo; the scroll is posted so it runs
        // after any pending layout of the row.
        if (shouldScrollTo(finalOffset, currentScrollOffset, targetMillis)) {
            getTimelineRow()?.post {
                getTimelineRow()?.scrollTo(finalOffset, restorePreviousIndicatorUpdate)
            }
        } else {
            Log.i(logTag, "onTimeRangeUpdated: défilement de la timeline ignoré (targetMillis=$targetMillis, finalOffset=$finalOffset)")
        }

        updatePartOfDayFilter()
        updateDateLabel()
    }

    fun updatePartOfDayFilter() {
        // Part of day follows the start of the visible window in the guide zone, not the current
        // time, so scrolling past 19:00 switches the title to evening.
        val currentDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(programManager.fromUtcMillis), getZoneId())
        val currentHour = currentDateTime.hour

        // Déterminer la période basée directement sur l'heure
        val newPartOfDayIndex = when {
            currentHour < 12 -> 0 // Matin
            currentHour < 19 -> 1 // Après-midi
            else -> 2 // Soirée
        }

        // Mettre à jour l'UI si la période a changé
        if (partOfDayIndex != newPartOfDayIndex) {
            partOfDayIndex = newPartOfDayIndex

            val periodOptions = listOf(
                R.string.programguide_part_of_day_morning,
                R.string.programguide_part_of_day_afternoon,
                R.string.programguide_part_of_day_evening
            )
            val partOfDayTitle = getString(periodOptions[newPartOfDayIndex])

            getView()?.findViewById<View>(R.id.programguide_time_of_day_filter)?.findViewById<TextView>(R.id.programguide_filter_title)?.let { textView ->
                textView.text = partOfDayTitle
            }
        }
    }

    private fun updateTimelineOffset() {
        // The timeline adapter's base is midnight of currentDate in the guide zone.
        startTimeInMillis = currentDate.atStartOfDay(getZoneId()).toInstant().toEpochMilli()
        // Pixels between midnight and programManager's startTime, never negative; a start 2 h
        // after midnight gives 7,200,000 ms converted by DefaultClock.
        val diff = (programManager.startTime - startTimeInMillis).coerceAtLeast(0L)
        adjustmentPixels = DefaultClock.millisToPixel(diff)
        Log.i(logTag, "Adjusting timeline with ${adjustmentPixels}px, for a difference of ${diff / 60000f} minutes.")
        Log.d(
            logTag,
            "TimelineDebug Fragment: manager.startTime=${programManager.startTime}, timelineStartMillis(adapterBase)=$startTimeInMillis, diff=$diff, adjustmentPixels=$adjustmentPixels"
        )
        val timelineEnd = getTimelineEndMillis()
        (getTimelineRow()?.adapter as? ProgramGuideAdapter)?.update(adjustmentPixels, startTimeInMillis, timelineEnd)
    }

    override fun onSchedulesUpdated() {
        (requireGridView().adapter as? GridAdapter)?.rebuildRows()

        updateTimelineOffset()

        // The first update only marks loading done and schedules a row rebuild; the scroll to now
        // happens on later updates.
        if (!initialLoadComplete) {
            Log.d(logTag, "onSchedulesUpdated: Initial load complete. Skipping autoScrollToBestProgramme.")
            initialLoadComplete = true

            if (DefaultClock.widthPerHour > 0) {
                Log.d(logTag, "onSchedulesUpdated: Premier chargement, forçage mise à jour largeurs après WIDTH_PER_HOUR")

                // Forcer l'application des largeurs avant le prochain dessin
                view?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        view?.viewTreeObserver?.removeOnPreDrawListener(this)
                        (getGridViewOrNull()?.adapter as? GridAdapter)?.rebuildRows()
                        return true
                    }
                })
            } else {
                Log.w(logTag, "onSchedulesUpdated: WIDTH_PER_HOUR non initialisé lors du premier chargement!")
            }
        } else if (!didScrollToBestProgramme) {
            Log.d(logTag, "onSchedulesUpdated: Subsequent load/refresh. Calling autoScrollToBestProgramme.")
            // Marquer comme changement de groupe avant le scroll
            groupChangeInProgress = true
            Log.d(logTag, "onSchedulesUpdated: Flag changement de groupe activé pour scroll instantané")
            didScrollToBestProgramme = true
            scrollToNow(this)
        } else {
            Log.w(logTag, "onSchedulesUpdated: didScrollToBestProgramme=true, AUCUN scroll ne sera tenté ! Cela pourrait expliquer le comportement intermittent.")
        }
        // Ensures the timeline row is faded back in after any update, whatever the state setter
        // did.
        getTimelineRow()?.animate()?.alpha(1f)?.setDuration(500)
    }

    /**
     * Hook for subclasses: returning false leaves the timeline where it is for that range update;
     * the base class always scrolls.
     */
    open fun shouldScrollTo(
        finalOffset: Int,
        currentScrollOffset: Int,
        targetMillis: Long
    ): Boolean {
        return true
    }

    open fun updateTimeIndicator(nowMillis: Long) {
        // The indicator shows only in ContentState; every other state hides it.
        if (state != ContentState.INSTANCE || !INDICATOR_DISPLAY_ENABLED) {
            Log.d("debugepg", "Indicateur temps masqué: state=$state, DISPLAY_INDICATOR=$INDICATOR_DISPLAY_ENABLED")
            getCurrentTimeIndicator()?.isVisible = false
            return
        }

        // Time from midnight in pixels, made relative to the screen by subtracting the row's
        // scroll and the timeline adjustment. If timeToPixel gives 5800, the scroll is 5000 and
        // the adjustment 0, the result is 800.
        val timeIndicatorX = DefaultClock.timeToPixel(startTimeInMillis, nowMillis)

        // Prend en compte la position de scroll horizontale du guide
        val horizontalScrollOffset = getTimelineRow()?.currentScrollOffset ?: 0
        val relativeOffset = timeIndicatorX - horizontalScrollOffset - adjustmentPixels

        when  {
            // A negative offset means now lies left of the shown part; Jump To Live appears only
            // when now lies inside programManager's start and end.
            relativeOffset < 0 -> {
                // L'indicateur est à gauche de l'écran
                Log.d("debugepg", "Indicateur temps hors écran (gauche): relativeOffset=${relativeOffset}")
                getCurrentTimeIndicator()?.isVisible = false

                // Afficher le bouton "Jump To Live" seulement si l'heure actuelle est dans les limites de la timeline
                val matchMillis = state != LoadingState.INSTANCE && programManager.startTime <= nowMillis && nowMillis <= programManager.endTime
                setJumpToLiveVisible(matchMillis)
            }
            else -> {
                // L'indicateur est visible à l'écran
                if(mIndicatorWidth == 0) {
                    getCurrentTimeIndicator()?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                    mIndicatorWidth = getCurrentTimeIndicator()?.measuredWidth ?: 0
                    Log.d("debugepg", "Mesure indicateur temps: largeur=${mIndicatorWidth}")
                }

                // Centrer l'indicateur sur le point de l'heure actuelle
                val indicatorX = (relativeOffset - (mIndicatorWidth / 2f))

                val isRtl = getCurrentTimeIndicator()?.layoutDirection == View.LAYOUT_DIRECTION_RTL

                if (isRtl) {
                    getCurrentTimeIndicator()?.translationX = indicatorX
                } else {
                    getCurrentTimeIndicator()?.translationX = indicatorX
                }

                getCurrentTimeIndicator()?.isVisible = true

                // Afficher le bouton "Jump To Live" si l'indicateur est à droite de l'écran
                val shouldShowJump = state != LoadingState.INSTANCE && relativeOffset > indicatorMaxOffset
                setJumpToLiveVisible(shouldShowJump)
            }
        }
    }

    private fun setJumpToLiveVisible(visible: Boolean) {
        view?.findViewById<TextView>(R.id.programguide_jump_to_live)?.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Update current date and time labels
     */
    @Suppress("DEPRECATION")
    fun updateDateLabel() {
        // Exécuter sur le thread principal
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { updateDateLabel() }
            return
        }

        // The date shown is the day of the visible window's start, while the time shown is the
        // current time.
        val zonedStartDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(programManager.fromUtcMillis), getZoneId())
        var formattedDate = getDayFormatter().format(zonedStartDateTime)

        // Supprime le point à la fin si présent (pour "mer. 26 janv." -> "mer. 26 janv")
        if (formattedDate.endsWith(".")) {
            formattedDate = formattedDate.dropLast(1)
        }

        val nowzonedDateTime = ZonedDateTime.ofInstant(Instant.now(), getZoneId())
        // Uses the app's time pattern, or HH:mm when there is no context or no pattern.
        val format = getContext()?.let { AppUtils.getTimeFormatPattern(it) }
        val formattedTime = DateTimeFormatter.ofPattern(format ?: "HH:mm").withLocale(Locale.getDefault())
            .format(nowzonedDateTime)

        // The label reads as the capitalised short day, a dash and the current time, with
        // capitalisation in the app's locale.
        val updatedFormattedDate = "${formattedDate.capitalize(getAppLocale())} - $formattedTime"
        getCurrentDateView()?.text = updatedFormattedDate
    }

    fun getDayFormatter(): DateTimeFormatter {
        // Short weekday, day of month and short month, in the app's chosen language.
        return DateTimeFormatter.ofPattern("EEE d MMM").withLocale(getAppLocale())
    }

    private fun getAppLocale(): Locale {
        // requireContext throws when the fragment is detached.
        val context = requireContext()
        val prefs = context.getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE)
        val lang = prefs.getString("selected_language", "") ?: ""
        // An empty or sys_def preference uses the system language when it is one of the seven
        // listed and English otherwise; any other stored value is used as the language code
        // directly.
        return if (lang.isNullOrEmpty() || lang == "sys_def") {
            val sysLang = Locale.getDefault().language
            val supportedLangs = listOf("fr", "en", "es", "it", "pt", "de", "pl")
            if (supportedLangs.contains(sysLang)) Locale(sysLang) else Locale("en")
        } else {
            Locale(lang)
        }
    }

    private fun updateTimeRange() {
        // Recomputes the day start in the guide zone, then stores the start, the start hour and
        // the end in programManager before the window is set.
        startTimeInMillis = currentDate.atStartOfDay(getZoneId()).toInstant().toEpochMilli()

        val sh = getTimelineStartHour().coerceIn(0, 23)
        programManager.startHour = sh

        val startTime = startTimeInMillis
        val endTimeInMillis = getTimelineEndMillis()
        programManager.startTime = startTime
        // endTime only ever grows here, so a later call for an earlier day never shrinks it.
        if (endTimeInMillis > programManager.endTime) {
            programManager.endTime = endTimeInMillis
        }

        val now = System.currentTimeMillis()

        // When now falls inside the displayed day, the window is centred on now with
        // DEFAULT_OFFSET on each side.
        if (now in startTime..endTimeInMillis) {
            // Si l'heure actuelle est dans la plage de la timeline, conserver une marge autour de l'heure actuelle
            programManager.setTimeRange(now - ListController.DEFAULT_OFFSET, now + ListController.DEFAULT_OFFSET)
        } else {
            // Sinon, conserver la fenêtre visible actuelle (ou la fenêtre par défaut), bornée par l'étendue de la journée
            val windowSpan = (programManager.toUtcMillis - programManager.fromUtcMillis)
                .takeIf { it > 0 } ?: ListController.FALLBACK_EPG_WINDOW_MS
            val daySpan = (endTimeInMillis - startTime).coerceAtLeast(0L)
            // A zero span falls back to the whole day; if the day span is 0 too, the window ends
            // at endTimeInMillis.
            val visibleSpan = windowSpan.coerceAtMost(daySpan).takeIf { it > 0 } ?: daySpan
            programManager.setTimeRange(startTime, if (visibleSpan > 0L) startTime + visibleSpan else endTimeInMillis)
        }
    }

    fun getTimelineEndMillis(): Long {
        // End is midnight of currentDate plus 24 h plus the extra milliseconds subclasses add
        // through getDefaultChannelPosition.
        val start = currentDate.atStartOfDay(getZoneId()).toInstant().toEpochMilli()
        val end = TimeUnit.DAYS.toMillis(1) + start
        return getDefaultChannelPosition() + end
    }

    fun getTimeOffsetMinutes(): Int {
        // Returns 0 without a context or when the settings throw.
        val context = context ?: return 0
        var offsetMinutes = 0
        try {
            offsetMinutes = TimeZoneSettings.getOffsetMinutes(context)
        } catch (e: Exception) {
        }
        return offsetMinutes
    }

    fun setData(newChannels: List<*>, newChannelEntries: Map<*, *>, selectedDate: LocalDate) {
        // Clears DefaultClock's zone cache before handing the data and the guide zone to
        // programManager.
        DefaultClock.zoneCache = null
        programManager.updateChannels(newChannels, newChannelEntries, selectedDate, getZoneId(), false)
    }

    abstract fun onProgramSelected(program: ProgramEntry)

    /**
     * Largeur retirée de l'offset cible lors du scroll de la timeline
     */
    open fun getChannelColumnWidth(): Int {
        // 50 dp in pixels: at density 2 this is 100 px, subtracted from every timeline scroll
        // target.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
    }

    open fun changeDate(newDate: LocalDate) {
        Log.d(logTag, "🔄 Mise à jour de base du changement de jour vers $newDate")
        // currentDate is changed before onDateSelected, so the subclass already sees the new day.
        currentDate = newDate
        onDateSelected(newDate)
    }

    abstract fun onProgramClicked(program: ProgramEntry);

    protected abstract fun onDateSelected(date: LocalDate)

    /**
     * Subclasses return true to allow scrolling the timeline; the base class returns false.
     */
    open fun canScrollTimeline(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridView = view.findViewById(R.id.programguide_grid)
        // The zone prefers TimeZoneSettings and falls back to ZoneGuard when there is no context
        // or the settings throw.
        val context = context
        val resolvedZone = if (context == null) {
            ZoneGuard.resolveZone(null)
        } else {
            try {
                TimeZoneSettings.resolveZone(context)
            } catch (e: Exception) {
                ZoneGuard.resolveZone(context)
            }
        }
        zone = resolvedZone
        initialLoadComplete = false
        // Kotlin binds && tighter than ||. This reads as "first creation with no saved state" or
        // "any state other than ContentState", so only a restored view that is already in
        // ContentState takes the restore branch.
        if (savedInstanceState == null && !viewInitialized || state !is ContentState) {
            viewInitialized = true
            loadSchedules()
        } else {
            // Restauration : la marge haute est rattachée directement au parent
            val constraintSet = ConstraintSet()
            val layout = getView()?.findViewById<ConstraintLayout>(R.id.programguide_constraint_root)
            if (layout != null) {
                val topMargin = getView()?.findViewById<View>(R.id.programguide_top_margin)
                if (topMargin != null && getView()?.findViewById<View>(R.id.programguide_menu_visible_margin) != null) {
                    constraintSet.clone(layout)
                    constraintSet.clear(topMargin.id, ConstraintSet.TOP)
                    constraintSet.connect(topMargin.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    constraintSet.applyTo(layout)
                    layout.setConstraintSet(null)
                    layout.requestLayout()
                }
            }
            getTimelineRow()?.alpha = 1f
            getCurrentDateView()?.alpha = 1f
            updateDateLabel()
            updateTimeIndicatorNow(this)
            updatePartOfDayFilter()
            didScrollToBestProgramme = false
            state = ContentState.INSTANCE
        }
    }

    override fun onResume() {
        super.onResume()
        val context = context
        val resolvedZone = if (context == null) {
            ZoneGuard.resolveZone(null)
        } else {
            try {
                TimeZoneSettings.resolveZone(context)
            } catch (e: Exception) {
                ZoneGuard.resolveZone(context)
            }
        }
        // A zone changed while paused is applied now, without forcing a reapply.
        if (resolvedZone != zone) {
            applyZone(resolvedZone, false)
        }
        getContext()?.let { TimeZoneSettings.addListener(it, timeChangeListener) }
        if (autoUpdateEnabled) {
            // Removing before posting keeps a single indicator loop even if onResume runs twice;
            // the refresh task first runs one interval later.
            handler.removeCallbacks(timeIndicatorUpdater)
            handler.post(timeIndicatorUpdater)
            refreshHandler.removeCallbacks(refreshTask)
            refreshHandler.postDelayed(refreshTask, REFRESH_INTERVAL_MS)
        }
        val channelCount = try {
            programManager.channels.size
        } catch (e: Exception) {
            // Any exception while reading the channels ends onResume without the loading recovery
            // below.
            return
        }
        // Channels are loaded while a loading view still shows, so the guide is forced to
        // ContentState.
        if (channelCount > 0 && isOverlayVisible()) {
            forceShowContent("recoverStuckLoadingUiIfNeeded:onResume")
        }
    }

    override fun onPause() {
        // Removed before super.onPause so no zone change is applied while paused; the indicator
        // and refresh loops stop too.
        TimeZoneSettings.removeListener(timeChangeListener)
        super.onPause()
        if (autoUpdateEnabled) {
            handler.removeCallbacks(timeIndicatorUpdater)
            refreshHandler.removeCallbacks(refreshTask)
        }
    }

    override fun onDestroyView() {
        // Clears listeners, the queued slide-in, all transition flags and the loading views, so a
        // later view starts with no transition flagged and nothing loading shown.
        TimeZoneSettings.removeListener(timeChangeListener)
        programManager.listeners.remove(this)
        gridView?.let { grid ->
            grid.setScheduleSelectionListener(null)
            grid.setChildFocusListener(null)
        }
        gridView = null
        view?.findViewById<ViewSwitcher>(R.id.view_mode_switcher)?.animate()?.cancel()
        pendingJob?.cancel()
        pendingJob = null
        pendingReentry = false
        awaitingTransitionEnd = false
        contentHidden = false
        getLoadingOverlay()?.animate()?.cancel()
        loadingAnimator?.cancel()
        loadingAnimator = null
        getLoadingOverlay()?.alpha = 0f
        getLoadingOverlay()?.visibility = View.GONE
        getLoadingMessageView()?.animate()?.cancel()
        getLoadingMessageView()?.alpha = 0f
        getLoadingMessageView()?.visibility = View.GONE
        super.onDestroyView()
    }

    companion object {
        /**
         * Full class name used as the tag of most log calls in this class.
         */
        private val logTag: String = ProgramGuideFragment::class.java.name
        /** Tag of the guide's periodic refresh. */
        const val TAG = "ProgramGuideFragment"
        /** Interval of the guide's periodic refresh: one minute. */
        const val REFRESH_INTERVAL_MS = 60_000L
        // Une heure en ms
        private const val oneHourMillis = 60 * 60 * 1000L
        // Délai avant la mise à jour automatique de l'indicateur
        private val initialScrollDelayMillis = TimeUnit.SECONDS.toMillis(5)

        fun showSelectorDialog(
            context: Context,
            title: String,
            filters: ArrayList<FilterOption>,
            selectedIndex: Int,
            onSelectedIndexListener: (Int) -> Unit
        ) {
            // Builds an AlertDialog with a titled list of the filters' display titles.
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_selector, null)
            val dialogTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
            val dialogRecyclerView = dialogView.findViewById<RecyclerView>(R.id.dialog_recycler_view)

            dialogTitle.text = title

            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            dialogRecyclerView.layoutManager = layoutManager
            // Ensure the RecyclerView can receive focus
            dialogRecyclerView.isFocusable = true
            dialogRecyclerView.isFocusableInTouchMode = true

            val dialogBuilder = AlertDialog.Builder(context)
                .setView(dialogView)

            val dialog = dialogBuilder.create()

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // A pick first calls the listener and then dismisses the dialog.
            val onPick: (Int) -> Unit = { index ->
                onSelectedIndexListener(index)
                dialog.dismiss()
            }
            val adapter = SelectionListAdapter(ArrayList<Any>(filters.map { it.displayTitle }), selectedIndex, onItemClick = onPick)
            dialogRecyclerView.adapter = adapter

            // Place le focus sur l'élément sélectionné à l'ouverture
            dialog.setOnShowListener {
                layoutManager.scrollToPosition(selectedIndex)
                dialogRecyclerView.post {
                    layoutManager.findViewByPosition(selectedIndex)?.requestFocus()
                }
            }

            dialog.show()
        }

        fun updateTimeIndicatorNow(fragment: ProgramGuideFragment<*>) {
            // Uses the device's current time in milliseconds.
            fragment.updateTimeIndicator(System.currentTimeMillis())
        }

        fun scrollToNow(fragment: ProgramGuideFragment<*>, skipDayChange: Boolean = false, caller: Int = 0) {
            val nowMillis = Instant.now().toEpochMilli()
            val ct = fragment.currentDate
            // Today comes from the system default zone and is compared with the day the guide
            // shows.
            val today = LocalDate.now()
            // Start hour of each part of day: 6, 12 or 19, with 6 for any other index.
            val hour = when (fragment.partOfDayIndex) {
                0 -> 6
                1 -> 12
                2 -> 19
                else -> 6
            }
            val isToday = ct == today
            // On today, without skipDayChange, the guide scrolls to now only when now lies within
            // programManager's start and end, otherwise it does not scroll. Any other day, or a
            // part-of-day pick, scrolls to the period's start hour; evening on another day goes to
            // 19:00 in the guide zone.
            if(isToday && !skipDayChange) {
                if (fragment.programManager.startTime <= nowMillis && nowMillis <= fragment.programManager.endTime) {
                    Log.i(logTag, "Défilement vers l'heure actuelle")
                    fragment.programManager.scrollTo(nowMillis)
                }
            }else {
                val roundedNow = ct.atStartOfDay(fragment.getZoneId()).withHour(hour).withMinute(0).withSecond(0)
                val roundedMillis = roundedNow.toInstant().toEpochMilli()
                Log.i(logTag, "Défilement vers ${roundedNow.toLocalTime()} pour la période ${fragment.partOfDayIndex}")
                fragment.programManager.scrollTo(roundedMillis)
            }
        }
    }

    override fun onProgramItemLongClicked(anchorView: View, channelId: String, program: ProgramEntry): Boolean {
        // Les sous-classes peuvent override cette méthode
        Log.w(logTag, "onProgramItemLongClicked called on ProgramGuideFragment base class. Should be handled by subclass.")
        // false leaves the long click unconsumed, so other handlers can still act on it.
        return false // Par défaut, l'événement n'est pas consommé
    }

    /**
     * Durée en millisecondes ajoutée à la fin de la timeline
     */
    open fun getDefaultChannelPosition(): Long {
        // 0 ends the timeline at exactly 24 h after midnight.
        return 0L
    }

    abstract fun getDefaultChannelPositionOrNull(): Int?

    private var indicatorMaxOffset = 0

    // Période de la journée actuelle (-1 tant qu'elle n'est pas déterminée)
    var partOfDayIndex = -1

    /**
     * Pixels between midnight and programManager's startTime, passed to the timeline adapter and
     * subtracted from the indicator position.
     */
    private var adjustmentPixels = 0

    /**
     * Set by onViewCreated on the first load; keeps onCreateView from recomputing the time range
     * after that.
     */
    private var viewInitialized: Boolean = false
    /**
     * True until the first onTimeRangeUpdated consumes it.
     */
    private var autoScrollPending: Boolean = true
    /**
     * 0 until the indicator has been measured.
     */
    private var mIndicatorWidth = 0

    /**
     * When false, every day entry uses the short day format.
     */
    private val useRelativeDayLabels: Boolean = true

    // Formatters de date réutilisables
    private val isoDateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    // HANDLER ET RUNNABLE POUR LA MISE A JOUR AUTOMATIQUE
    private val handler = Handler(Looper.getMainLooper())
    private val timeIndicatorUpdater: Runnable = object : Runnable {
        override fun run() {
            updateTimeIndicatorNow(this@ProgramGuideFragment)
            // Reposts itself every 5 s until onPause or a new onResume removes it.
            handler.postDelayed(this, initialScrollDelayMillis)
        }
    }

    // Paramètre pour activer/désactiver la mise à jour automatique
    private val autoUpdateEnabled = true

    /**
     * The guide's periodic refresh (p_2 kind 15): the time indicator, the progress bars of the
     * rows shown, and a change of day noticed at midnight, every [REFRESH_INTERVAL_MS].
     */
    val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, which is the first onResume.
     */
    private val refreshTask: Runnable by lazy { androidx.leanback.app.p_2(this, 15) }
    /** Today as the refresh saw it last, to notice midnight. */
    var currentDay: LocalDate? = null
    /** The day the guide shows. */
    open val displayedDay: LocalDate get() = currentDate
    /** True once the grid has a view and channels to show. */
    val isGridReady: Boolean get() = gridView != null && programManager.channels.isNotEmpty()

    /**
     * Same as updateTimeIndicator, for any given time in milliseconds.
     */
    fun updateCurrentTime(nowMillis: Long) = updateTimeIndicator(nowMillis)

    /**
     * Throws when there is no view, like requireGridView.
     */
    open fun programGrid(): RecyclerView = requireGridView()

    /** Shows [day] in the guide, as a pick in the day list does. */
    fun loadDay(day: LocalDate) = onDateSelected(day)

    /** Redraws the programme rows, so the programme airing now is marked. */
    open fun refreshCurrentPrograms() {
        // Does nothing when the grid is not available.
        gridView?.refreshGuide(null)
    }
    /**
     * Index 7 of the 14-day list is offset 0, today.
     */
    var selectedDayIndex = 7

    // Zone horaire courante (mise à jour depuis TimeZoneSettings)
    var zone: ZoneId = (0.toLong()).let { ZoneGuard.resolveZone(null) }
    private val timeChangeListener = TimeZoneChangeListener {
        // Posted because the settings tell their listeners on the thread that changed them.
        handler.post { context?.let { if (isAdded) applyZone(TimeZoneSettings.resolveZone(it), false) } }
    }

    fun requireGridView(): ProgramGuideGridView {
        if (gridView == null) {
            // Looked up again when the cache is empty, for example when called before
            // onViewCreated fills it.
            gridView = view?.findViewById(R.id.programguide_grid)
        }
        // Throws IllegalStateException when there is no view to take the grid from.
        return gridView ?: throw IllegalStateException("Program guide grid is not available")
    }

    private fun getGridViewOrNull(): ProgramGuideGridView? {
        gridView?.let { return it }
        // Returns null without a view instead of throwing, and caches the grid once found.
        val grid = view?.findViewById<ProgramGuideGridView>(R.id.programguide_grid) ?: return null
        gridView = grid
        return grid
    }

    private fun getCurrentDateView() = view?.findViewById<TextView>(com.oscar.flix.R.id.programguide_current_date)
    private fun getCurrentTimeIndicator() =  view?.findViewById<FrameLayout>(com.oscar.flix.R.id.programguide_current_time_indicator)

    /**
     * These views are looked up on every call, so they are null whenever the fragment has no view.
     */
    private fun getLoadingOverlay(): View? = view?.findViewById(R.id.programguide_loading_overlay)
    @get:JvmName("loadingOverlayView")
    val loadingOverlay: View? get() = getLoadingOverlay()
    private fun getLoadingMessageView(): TextView? = view?.findViewById(R.id.programguide_loading_message)

    /** The slide transition flag under the name UiTaskRunner kind 15 clears. */
    var gridTransitionRunning: Boolean
        get() = awaitingTransitionEnd
        set(value) { awaitingTransitionEnd = value }

    /** End of the switcher's slide-in (UiTaskRunner kind 15): the content counts as shown again. */
    fun onGridTransitionEnd() {
        // Clears only contentHidden; the other transition flags keep their values.
        contentHidden = false
    }

    /**
     * Same grid as programGrid(), so it also throws when there is no view.
     */
    fun getProgramGrid(): RecyclerView = programGrid()

}
