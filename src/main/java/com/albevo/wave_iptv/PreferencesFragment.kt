/*
 * Builds and runs the settings screen. onCreateView inflates the layout and reads current values,
 * mostly from the "IPTVPrefs" SharedPreferences, into labels, check icons and switches. It then
 * attaches listener objects that receive this fragment, and often the prefs and the view they
 * update. Premium state comes from BillingManager's premiumActive LiveData, or falls back to
 * fallback mode when that lookup throws. updateSectionHeaders marks the five collapsible headers
 * and then calls updateSwitchStates, which in fallback mode rewrites the premium toggles with
 * suppressListeners held true. The timezone listener is registered in onStart and removed in
 * onStop, and the backup-status executor is shut down in onDestroy.
 */
package com.albevo.wave_iptv

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.activity.result.contract.ActivityResultContracts
import androidx.media3.exoplayer.analytics.InlineHelpers
import androidx.recyclerview.widget.RecyclerView

import com.oscar.flix.R
import com.albevo.wave_iptv.workers.BackupWorker

import app.customgroups.DismissClickListener
import app.customgroups.MultiClickListener

import app.billing.BillingManager

import app.listeners.TaggedDispatcher as IndexedCallback

import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.appcompat.app.AlertDialog as AppDialog

import app.listener.ListenerAdapter

import androidx.core.content.ContextCompat as DrawableLoader

import app.ui.AppCache
import app.ui.BackupStatusTask
import app.ui.BufferValues
import app.ui.ChoiceClickListener
import app.ui.DeferredAction
import app.ui.DispatchClickListener
import app.ui.LanguageConfirmListener
import app.ui.LiveDataObserver
import app.ui.PreferenceClickListener
import app.ui.PreferenceClickListener2
import app.ui.PreferenceClickListener3
import app.ui.PreferenceToggleListener
import app.ui.RecyclerScrollTask
import app.ui.SectionToggleListener
import app.ui.TimezoneChangeListener
import app.ui.PreferenceToggleClickListener as ToggleImageClickListener
import app.ui.UserAgentClickListener

import app.util.AppUtils
import app.util.SettingsStore
import app.util.TaggedDelegate
import app.util.TimeZoneSettings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Most fields start null or unset and are filled in onCreateView; the update methods below return
 * early or do nothing until then.
 */
class PreferencesFragment : Fragment() {
    /**
     * Bound in onCreateView and may stay null if the layout lacks the id; updateCatchupOffsetText
     * does nothing while it is null.
     */
    var catchupOffsetText: TextView? = null
    /**
     * Bound in onCreateView; updateTimezoneText returns early while this is null, so calls made
     * before the view exists are harmless.
     */
    var timezoneText: TextView? = null
    /**
     * Single-thread executor, so backup-status tasks run one at a time off the main thread in
     * submission order; onDestroy stops it with shutdownNow.
     */
    @JvmField
    val backgroundExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds the BillingManager only when getInstance succeeded; onResume asks it to refresh, and a
     * null value skips that.
     */
    var dataManager: BillingManager? = null
    /**
     * The five section headers are assigned in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException, which updateSectionHeaders catches in its try block.
     */
    lateinit var searchHeader: LinearLayout
    lateinit var playerHeader: LinearLayout
    lateinit var historyFavoritesHeader: LinearLayout
    lateinit var interfaceHeader: LinearLayout
    lateinit var backupHeader: LinearLayout
    /**
     * Chooses the 1.0 or 0.7 title alpha in markPremiumSection, and in updateSwitchStates whether
     * stored prefs or fixed values are shown; isPremiumUser reads and writes this same field.
     */
    @JvmField
    var isPremium = false
    /**
     * Becomes true only when the BillingManager lookup throws; it gates updateSwitchStates and
     * makes onCreateView post DeferredAction(this, 0) on the new view.
     */
    var useFallbackSettings = false
    /**
     * True only while updateSwitchStates or resetSwitch assign isChecked in code; both reset it in
     * a finally block, so an exception cannot leave it raised.
     */
    @JvmField
    var suppressListeners = false
    /** Set once the billing state has been observed at least once. */
    @JvmField
    var stateReceived = false
    /** Set when the premium prompt has been answered (ListenerAdapter kind 14). */
    @JvmField
    var premiumCheckDone = false
    /**
     * registerForActivityResult has to run before the fragment reaches CREATED, which is why it
     * sits in a field initializer. OpenDocument delivers the chosen Uri, or null on cancel, to
     * IndexedCallback(this, 29).
     */
    val filePickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> IndexedCallback(this, 29).onActivityResult(uri) }
    /**
     * languageSelector and languageText are bound in onCreateView, and both get a
     * PreferenceClickListener2, of kinds 1 and 2.
     */
    var languageSelector: View? = null
    var languageText: TextView? = null
    /**
     * Bound before the first updateOpenSubtitlesStatus call, which returns early while this is
     * null.
     */
    var openSubtitlesStatusText: TextView? = null
    /**
     * Written by trackDialog; showLanguageDialog keeps its dialog in a local variable and does not
     * store it here.
     */
    @JvmField
    var dialog: AppDialog? = null
    /**
     * A single instance, so the object that onStart adds to TimeZoneSettings is the same one
     * onStop removes.
     */
    val timezoneListener = TimezoneChangeListener(this, 0)


    /**
     * Work runs top to bottom: billing lookup, then one block per setting (read value, show it,
     * attach listener), then the language label, and finally the fallback post. Optional rows are
     * null-checked and are skipped when absent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_preferences, container, false)
        // Any exception from the billing lookup or the observe call switches the screen to
        // fallback mode instead of failing view creation.
        try {
            val manager = BillingManager.getInstance(requireContext())
            dataManager = manager
            if (manager != null) {
                // Observing with viewLifecycleOwner ties the subscription to this view, so it ends
                // when the view is destroyed even if the fragment lives on.
                manager.premiumActive.observe(viewLifecycleOwner, LiveDataObserver(this, 4))
            }
        } catch (e: Exception) {
            // Fallback starts as non-premium; updateSwitchStates later reads these two flags.
            isPremium = false
            useFallbackSettings = true
            this.view?.post(DeferredAction(this, 0))
        }
        
        // User Agent
        val tvCurrentUserAgent = view.findViewById<TextView>(R.id.tvCurrentUserAgent)
        // User-agent row: the text view shows the active agent, the edit text holds a custom one,
        // and three buttons act on them.
        val etCustomUserAgent = view.findViewById<EditText>(R.id.etCustomUserAgent)
        val btnSaveUserAgent = view.findViewById<Button>(R.id.btnSaveUserAgent)
        val btnResetUserAgent = view.findViewById<Button>(R.id.btnResetUserAgent)
        val btnShowPresets = view.findViewById<Button>(R.id.btnShowPresets)
        
        val taggedDelegate = TaggedDelegate.getInstance(requireContext())
        // The row shows the agent the delegate currently returns, not the contents of the edit
        // box.
        tvCurrentUserAgent.text = taggedDelegate.getUserAgent()
        
        // Bouton pour afficher les presets
        btnShowPresets.setOnClickListener(MultiClickListener(this, taggedDelegate, etCustomUserAgent))
        
        // Save and reset both use UserAgentClickListener; the constructor is picked by argument
        // order, edit text first for save and delegate first for reset.
        btnSaveUserAgent.setOnClickListener(UserAgentClickListener(this, etCustomUserAgent, taggedDelegate, tvCurrentUserAgent))
        btnResetUserAgent.setOnClickListener(UserAgentClickListener(this, taggedDelegate, tvCurrentUserAgent, etCustomUserAgent))
        
        // Section Player
        playerHeader = view.findViewById(R.id.headerPlayer)
        val contentPlayer = view.findViewById<LinearLayout>(R.id.contentPlayer)
        val arrowPlayer = view.findViewById<View>(R.id.arrowPlayer)
        // Each section uses SectionToggleListener with its content view, its arrow and a distinct
        // index from 0 to 4 (player, history/favorites, interface, search, backup).
        playerHeader.setOnClickListener(SectionToggleListener(contentPlayer, arrowPlayer, 0))
        
        // Section Historique & Favoris
        historyFavoritesHeader = view.findViewById(R.id.headerHistoryFav)
        val contentHistoryFav = view.findViewById<LinearLayout>(R.id.contentHistoryFav)
        val arrowHistoryFav = view.findViewById<View>(R.id.arrowHistoryFav)
        historyFavoritesHeader.setOnClickListener(SectionToggleListener(contentHistoryFav, arrowHistoryFav, 1))
        
        // Section Interface
        interfaceHeader = view.findViewById(R.id.headerInterface)
        val contentInterface = view.findViewById<LinearLayout>(R.id.contentInterface)
        val arrowInterface = view.findViewById<View>(R.id.arrowInterface)
        interfaceHeader.setOnClickListener(SectionToggleListener(contentInterface, arrowInterface, 2))
        
        // Section Recherche
        searchHeader = view.findViewById(R.id.headerSearch)
        val contentSearch = view.findViewById<LinearLayout>(R.id.contentSearch)
        val arrowSearch = view.findViewById<View>(R.id.arrowSearch)
        searchHeader.setOnClickListener(SectionToggleListener(contentSearch, arrowSearch, 3))
        
        // Section Sauvegarde & Restauration
        backupHeader = view.findViewById(R.id.headerBackup)
        val contentBackup = view.findViewById<LinearLayout>(R.id.contentBackup)
        val arrowBackup = view.findViewById<View>(R.id.arrowBackup)
        backupHeader.setOnClickListener(SectionToggleListener(contentBackup, arrowBackup, 4))
        
        // États initiaux (sections fermées)
        contentInterface.visibility = View.GONE
        // Every time the view is created, all five sections are collapsed with arrows at rotation
        // 0, so the toggle listeners always start from the closed state.
        arrowInterface.rotation = 0f
        contentHistoryFav.visibility = View.GONE
        arrowHistoryFav.rotation = 0f
        contentSearch.visibility = View.GONE
        arrowSearch.rotation = 0f
        contentPlayer.visibility = View.GONE
        arrowPlayer.rotation = 0f
        contentBackup?.let {
            it.visibility = View.GONE
            arrowBackup.rotation = 0f
        }
        
        // Paramètres Historique et Favoris
        val layoutMaxFavorites = view.findViewById<View>(R.id.layoutMaxFavorites)
        val tvMaxFavoritesValue = view.findViewById<TextView>(R.id.tvMaxFavoritesValue)
        val layoutHistoryThreshold = view.findViewById<View>(R.id.layoutHistoryThreshold)
        val tvHistoryThresholdValue = view.findViewById<TextView>(R.id.tvHistoryThresholdValue)
        val layoutMaxHistory = view.findViewById<View>(R.id.layoutMaxHistory)
        val tvMaxHistoryValue = view.findViewById<TextView>(R.id.tvMaxHistoryValue)
        val layoutWatchedBadge = view.findViewById<View>(R.id.layoutWatchedBadge)
        val ivWatchedBadge = view.findViewById<ImageView>(R.id.ivWatchedBadge)
        val layoutWatchedThreshold = view.findViewById<View>(R.id.layoutWatchedThreshold)
        val tvWatchedThresholdValue = view.findViewById<TextView>(R.id.tvWatchedThresholdValue)
        
        // One private "IPTVPrefs" instance serves most settings below; the language settings use
        // the separate "wave_iptv_prefs" file.
        val prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        val layoutStreamFormat = view.findViewById<View>(R.id.layoutStreamFormat)
        val tvStreamFormatValue = view.findViewById<TextView>(R.id.tvStreamFormatValue)
        if (layoutStreamFormat != null && tvStreamFormatValue != null) {
            // A missing key reads as "ts". Only "hls" in any case, such as "HLS", shows the HLS
            // label; every other value, null included, shows the TS label.
            val formatPref = prefs.getString("stream_delivery_format", "ts")
            if ("hls".equals(formatPref, ignoreCase = true)) {
                tvStreamFormatValue.text = getString(R.string.prefs_stream_format_hls_label)
            } else {
                tvStreamFormatValue.text = getString(R.string.prefs_stream_format_ts_label)
            }
            // The same PreferenceClickListener class serves several rows; the last argument (2
            // here, 3 for buffer, 4 and 5 for the counts, 0 for the history threshold, 1 for
            // backup) picks the row kind.
            layoutStreamFormat.setOnClickListener(PreferenceClickListener(this, prefs, tvStreamFormatValue, 2))
        }
        val layoutBufferSettings = view.findViewById<View>(R.id.layoutBufferSettings)
        val tvBufferSettingsValue = view.findViewById<TextView>(R.id.tvBufferSettingsValue)
        if (layoutBufferSettings != null && tvBufferSettingsValue != null) {
            // The stored preset goes through normalizeBufferPreset inside updateBufferLabel, so a
            // legacy "custom" value displays as the standard label.
            updateBufferLabel(tvBufferSettingsValue, prefs.getString("buffer_preset", "auto"))
            layoutBufferSettings.setOnClickListener(
                PreferenceClickListener(this, prefs, tvBufferSettingsValue, 3)
            )
        }
        val layoutSurfaceWorkaround = view.findViewById<View>(R.id.layoutSurfaceTransitionWorkaround)
        val ivSurfaceWorkaround = view.findViewById<ImageView>(R.id.ivSurfaceTransitionWorkaroundEnabled)
        if (layoutSurfaceWorkaround != null && ivSurfaceWorkaround != null) {
            // This toggle reads from SettingsStore's own prefs object, cast to SharedPreferences,
            // and not from "IPTVPrefs"; a missing key counts as off.
            val settings = SettingsStore.getInstance(requireContext())
            setImageVisible(
                ivSurfaceWorkaround,
                (settings.prefs as SharedPreferences).getBoolean("force_surface_workaround", false)
            )
            layoutSurfaceWorkaround.setOnClickListener(
                MultiClickListener(this, settings, ivSurfaceWorkaround)
            )
        }
        val layoutSubtitles = view.findViewById<View>(R.id.layoutSubtitlesEnabled)
        val ivSubtitles = view.findViewById<ImageView>(R.id.ivSubtitlesEnabled)
        if (layoutSubtitles != null && ivSubtitles != null) {
            val subtitlesEnabled = prefs.getBoolean("subtitles_enabled_default", false)
            // The check icon is GONE when subtitles default to off, so the icon's visibility
            // stands in for a checkbox.
            ivSubtitles.visibility = if (subtitlesEnabled) View.VISIBLE else View.GONE
            layoutSubtitles.setOnClickListener(ToggleImageClickListener(this, prefs, ivSubtitles, 2))
        }
        val layoutOpenSubtitles = view.findViewById<View>(R.id.layoutOpenSubtitlesSettings)
        // This is bound before updateOpenSubtitlesStatus runs on the next lines, so the summary is
        // filled on first display and refreshed again in onResume.
        openSubtitlesStatusText = view.findViewById(R.id.tvOpenSubtitlesStatus)
        layoutOpenSubtitles?.setOnClickListener(PreferenceClickListener2(this, 5))
        updateOpenSubtitlesStatus()
        // Defaults when unset: 50 favorites, 10 history entries, a 60000 ms threshold shown as
        // "1m", history enabled, startup "last", search filter "all".
        val maxFavorites = prefs.getInt("favorites_max_count", 50)
        val maxHistory = prefs.getInt("history_max_count", 10)
        val historyThreshold = prefs.getLong("history_watch_threshold_ms", 60000L)
        val historyDisabled = prefs.getBoolean("history_disabled", false)
        val startupScreen = prefs.getString("startup_screen", "last")
        val defaultSearchFilter = prefs.getString("default_search_filter", "all")
        
        tvMaxFavoritesValue.text = maxFavorites.toString()
        tvMaxHistoryValue.text = maxHistory.toString()
        // The disabled flag outranks the stored threshold, so a disabled history shows the disable
        // label whatever the milliseconds are.
        tvHistoryThresholdValue.text = formatHistoryThreshold(historyThreshold, historyDisabled)
        
        // Paramètre film regardé
        ivWatchedBadge?.let {
            // The lookup goes through applicationContext but uses the same file name and mode, so
            // it reads the same preferences as prefs.
            val watchedMoviesBadgeEnabled = requireContext().applicationContext
                .getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                .getBoolean("watched_movies_badge_enabled", false)
            setImageVisible(it, watchedMoviesBadgeEnabled)
        }
        
        tvWatchedThresholdValue?.let {
            val threshold = AppUtils.getWatchedMoviesThreshold(requireContext())
            // The threshold is an integer percent; with 80 the label reads "80%", since %% prints
            // a literal percent sign.
            it.text = String.format(Locale.getDefault(), "%d%%", threshold)
        }
        
        val tvStartupScreenValue = view.findViewById<TextView>(R.id.tvStartupScreenValue)
        tvStartupScreenValue.text = getStartupScreenLabel(startupScreen)
        
        val tvDefaultSearchFilterValue = view.findViewById<TextView>(R.id.tvDefaultSearchFilterValue)
        tvDefaultSearchFilterValue.text = getSearchFilterLabel(defaultSearchFilter)
        
        // Listeners pour saisir les valeurs
        layoutMaxFavorites.setOnClickListener(PreferenceClickListener(this, prefs, tvMaxFavoritesValue, 4))
        layoutMaxHistory.setOnClickListener(PreferenceClickListener(this, prefs, tvMaxHistoryValue, 5))
        
        // Clic sur badge film regardé
        if (layoutWatchedBadge != null && ivWatchedBadge != null) {
            // Clicking the badge row hands the icon to MultiClickListener(this, ivWatchedBadge,
            // 29), a different constructor from the user-agent and surface rows.
            layoutWatchedBadge.setOnClickListener(MultiClickListener(this, ivWatchedBadge, 29))
        }
        
        // Clic sur seuil film regardé
        if (layoutWatchedThreshold != null && tvWatchedThresholdValue != null) {
            layoutWatchedThreshold.setOnClickListener(DispatchClickListener(this, tvWatchedThresholdValue, 0))
        }
        
        layoutHistoryThreshold.setOnClickListener(PreferenceClickListener(this, prefs, tvHistoryThresholdValue, 0))

        // The startup choice listener receives the value read at creation time together with prefs
        // and the label it refreshes.
        view.findViewById<View>(R.id.layoutStartupScreen).setOnClickListener(
            ChoiceClickListener(this, startupScreen, prefs, tvStartupScreenValue, 0)
        )
        
        // Paramètre format heure
        val layoutTimeFormat = view.findViewById<View>(R.id.layoutTimeFormat)
        val tvTimeFormatValue = view.findViewById<TextView>(R.id.tvTimeFormatValue)
        if (layoutTimeFormat != null && tvTimeFormatValue != null) {
            // The stored format defaults to "system", and so does a missing context; this value
            // goes to the listener, while the label text comes from AppUtils.getTimeFormatLabel.
            val sharedPreferences = if (context != null) {
                requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)?.getString("time_format_preference", "system")
            } else {
                "system"
            }
            tvTimeFormatValue.text = AppUtils.getTimeFormatLabel(requireContext())
            layoutTimeFormat.setOnClickListener(
                ChoiceClickListener(this, prefs, tvTimeFormatValue, sharedPreferences)
            )
        }
        
        view.findViewById<View>(R.id.layoutDefaultSearchFilter).setOnClickListener(
            ChoiceClickListener(this, defaultSearchFilter, prefs, tvDefaultSearchFilterValue, 2)
        )

        val layoutBackupTables = view.findViewById<View>(R.id.layoutBackupTables)
        val layoutBackupAuto = view.findViewById<View>(R.id.layoutBackupAuto)
        val layoutBackupNow = view.findViewById<View>(R.id.layoutBackupNow)
        val layoutBackupRestore = view.findViewById<View>(R.id.layoutBackupRestore)
        val tvBackupTables = view.findViewById<TextView>(R.id.tvBackupTables)
        val tvBackupAuto = view.findViewById<TextView>(R.id.tvBackupAuto)
        val tvBackupStatus = view.findViewById<TextView>(R.id.tvBackupStatus)
        tvBackupTables?.let {
            // The backup-tables text is filled by BackupStatusTask on backgroundExecutor, so view
            // creation does not wait for it.
            backgroundExecutor.execute(BackupStatusTask(this, it, 0))
        }
        // The auto-backup text and the table and auto rows are hidden; only the backup-now and
        // restore rows stay usable.
        tvBackupAuto?.let { it.visibility = View.GONE }
        tvBackupStatus?.let { updateBackupStatus(it, prefs) }
        layoutBackupTables?.visibility = View.GONE
        layoutBackupAuto?.visibility = View.GONE
        // Sauvegarde automatique toujours désactivée
        try {
            // Each view creation writes auto-backup off with 0 hours and tells BackupWorker to
            // schedule with false and 0; a failure is only logged, so the screen still opens.
            prefs.edit()
                .putBoolean("backup_auto_enabled", false)
                .putLong("backup_auto_hours", 0L)
                .apply()
            BackupWorker.scheduleAutoBackup(requireContext(), false, 0L)
        } catch (e: Exception) {
            Log.w("PreferencesFragment", "Unable to disable auto-backup", e)
        }
        layoutBackupNow?.let { container ->
            container.setOnClickListener(PreferenceClickListener(this, prefs, tvBackupStatus, 1))
        }
        layoutBackupRestore?.let { container ->
            container.setOnClickListener(PreferenceClickListener2(this, 0))
        }
        // The timezone and catch-up rows open their choices through PreferenceClickListener2 kinds
        // 3 and 4; their labels are drawn by the update methods called right after.
        val layoutTimezone = view.findViewById<View>(R.id.layoutTimezoneSelector)
        timezoneText = view.findViewById(R.id.tvCurrentTimezone)
        layoutTimezone?.setOnClickListener(
            PreferenceClickListener2(this, 3)
        )
        updateTimezoneText()
        val layoutCatchupOffset = view.findViewById<View>(R.id.layoutCatchupOffset)
        catchupOffsetText = view.findViewById(R.id.tvCurrentCatchupOffset)
        layoutCatchupOffset?.setOnClickListener(
            PreferenceClickListener2(this, 4)
        )
        updateCatchupOffsetText()
        
        // Paramètre Groupe VOD "Tous" (optionnel)
        val layoutVodAll = view.findViewById<View>(R.id.layoutVodGroupAll)
        val ivVodAll = view.findViewById<ImageView>(R.id.ivVodGroupAllEnabled)
        if (layoutVodAll != null && ivVodAll != null) {
            // The VOD "all" group defaults to off and the EPG favorites menu (below) defaults to
            // on; both use an icon's visibility instead of a switch.
            val enabled = prefs.getBoolean("vod_all_group_enabled", false)
            setImageVisibleIfPresent(ivVodAll, enabled)
            layoutVodAll.setOnClickListener(ToggleImageClickListener(this, prefs, ivVodAll, 0))
        }

        val layoutEpgFavoritesMenu = view.findViewById<View>(R.id.layoutEpgFavoritesMenu)
        val ivEpgFavoritesMenu = view.findViewById<ImageView>(R.id.ivEpgFavoritesMenuEnabled)
        if (layoutEpgFavoritesMenu != null && ivEpgFavoritesMenu != null) {
            val enabled = prefs.getBoolean("epg_favorites_menu_enabled", true)
            setImageVisibleSafe(ivEpgFavoritesMenu, enabled)
            layoutEpgFavoritesMenu.setOnClickListener(ToggleImageClickListener(this, prefs, ivEpgFavoritesMenu, 1))
        }

        val layoutEpgTwoLines = view.findViewById<View>(R.id.layoutEpgChannelNameTwoLines)
        val switchEpgTwoLines = view.findViewById<SwitchCompat>(R.id.switchEpgChannelNameTwoLines)
        if (layoutEpgTwoLines != null && switchEpgTwoLines != null) {
            // isChecked is set before the change listener is attached, so restoring the stored
            // value does not fire PreferenceToggleListener.
            switchEpgTwoLines.isChecked = prefs.getBoolean("epg_channel_name_two_lines", false)
            switchEpgTwoLines.setOnCheckedChangeListener(
                PreferenceToggleListener(this, prefs, switchEpgTwoLines, 0)
            )
            // The row and its switch share the same index (0 to 4 across these five settings), so
            // a row click reaches the same setting as toggling the switch.
            layoutEpgTwoLines.setOnClickListener(
                PreferenceClickListener3(this, prefs, switchEpgTwoLines, 0)
            )
        }

        val layoutEpgChannelNumbers = view.findViewById<View>(R.id.layoutEpgChannelNumbers)
        val switchEpgChannelNumbers = view.findViewById<SwitchCompat>(R.id.switchEpgChannelNumbers)
        if (layoutEpgChannelNumbers != null && switchEpgChannelNumbers != null) {
            switchEpgChannelNumbers.isChecked = prefs.getBoolean("epg_show_channel_numbers", true)
            switchEpgChannelNumbers.setOnCheckedChangeListener(
                PreferenceToggleListener(this, prefs, switchEpgChannelNumbers, 1)
            )
            layoutEpgChannelNumbers.setOnClickListener(
                PreferenceClickListener3(this, prefs, switchEpgChannelNumbers, 1)
            )
        }

        val layoutShowProfile = view.findViewById<View>(R.id.layoutShowProfileInMenu)
        val switchShowProfile = view.findViewById<SwitchCompat>(R.id.switchShowProfileInMenu)
        if (layoutShowProfile != null && switchShowProfile != null) {
            switchShowProfile.isChecked = prefs.getBoolean("show_profile_in_menu", true)
            switchShowProfile.setOnCheckedChangeListener(
                PreferenceToggleListener(this, prefs, switchShowProfile, 2)
            )
            layoutShowProfile.setOnClickListener(
                PreferenceClickListener3(this, prefs, switchShowProfile, 2)
            )
        }

        val layoutShowDrawerButtons = view.findViewById<View>(R.id.layoutShowDrawerButtons)
        val switchShowDrawerButtons = view.findViewById<SwitchCompat>(R.id.switchShowDrawerButtons)
        if (layoutShowDrawerButtons != null && switchShowDrawerButtons != null) {
            switchShowDrawerButtons.isChecked = prefs.getBoolean("show_drawer_buttons", true)
            switchShowDrawerButtons.setOnCheckedChangeListener(
                PreferenceToggleListener(this, prefs, switchShowDrawerButtons, 3)
            )
            layoutShowDrawerButtons.setOnClickListener(
                PreferenceClickListener3(this, prefs, switchShowDrawerButtons, 3)
            )
        }

        val layoutExitWithoutConfirmation = view.findViewById<View>(R.id.layoutExitWithoutConfirmation)
        val switchExitWithoutConfirmation = view.findViewById<SwitchCompat>(R.id.switchExitWithoutConfirmation)
        if (layoutExitWithoutConfirmation != null && switchExitWithoutConfirmation != null) {
            switchExitWithoutConfirmation.isChecked = prefs.getBoolean("exit_without_confirmation", false)
            switchExitWithoutConfirmation.setOnCheckedChangeListener(
                PreferenceToggleListener(this, prefs, switchExitWithoutConfirmation, 4)
            )
            layoutExitWithoutConfirmation.setOnClickListener(
                PreferenceClickListener3(this, prefs, switchExitWithoutConfirmation, 4)
            )
        }

        // --- Paramètres Langue ---
        languageSelector = view.findViewById(R.id.layoutLanguageSelector)
        languageText = view.findViewById(R.id.tvCurrentLanguage)
        languageSelector?.setOnClickListener(PreferenceClickListener2(this, 1))
        languageText?.setOnClickListener(PreferenceClickListener2(this, 2))
        // Codes map to the 11 localized names. Since getSelectedLanguage only returns a saved
        // value or one of these codes, the else branch shows French for a saved code outside the
        // list, such as "ru".
        languageText?.text = when (getSelectedLanguage()) {
            "fr" -> getString(R.string.ui_francais)
            "en" -> getString(R.string.ui_anglais)
            "es" -> getString(R.string.ui_espagnol)
            "it" -> getString(R.string.ui_italien)
            "de" -> getString(R.string.ui_allemand)
            "pt" -> getString(R.string.ui_portugais)
            "pl" -> getString(R.string.ui_polonais)
            "tr" -> getString(R.string.ui_turc)
            "nl" -> getString(R.string.ui_neerlandais)
            "ar" -> getString(R.string.ui_arabe)
            "hr" -> getString(R.string.ui_croate)
            else -> getString(R.string.ui_francais)
        }
        if (useFallbackSettings) {
            // View.post on a view that is not yet attached queues the action until attachment, so
            // DeferredAction(this, 0) runs after the view is on screen.
            view.post(DeferredAction(this, 0))
        }
        return view
    }

    /**
     * shutdownNow is used because a pending backup-status task is not wanted once the fragment is
     * gone: queued tasks are dropped and the running one is interrupted.
     */
    override fun onDestroy() {
        super.onDestroy()
        backgroundExecutor.shutdownNow()
    }

    override fun onResume() {
        super.onResume()
        // The status is re-read on each resume, so changes stored while the user was away appear
        // here, and billing state is refreshed.
        updateOpenSubtitlesStatus()
        dataManager?.refresh()
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so the label listens only while the fragment is
        // started.
        if (isAdded) {
            TimeZoneSettings.addListener(requireContext(), timezoneListener)
        }
    }

    override fun onStop() {
        super.onStop()
        TimeZoneSettings.removeListener(timezoneListener)
    }

    /**
     * With system default on, the label wraps the current system offset in the system-default
     * string; otherwise it shows the stored offsetMinutes. ensureLoaded runs first so the
     * TimeZoneSettings fields are read after loading.
     */
    fun updateTimezoneText() {
        val textView = timezoneText
        if (textView == null || !isAdded) {
            return
        }
        val context = requireContext()
        TimeZoneSettings.ensureLoaded(context)
        textView.text = if (TimeZoneSettings.useSystemDefault) {
            context.getString(
                R.string.prefs_timezone_system_default_label,
                TimeZoneSettings.formatOffsetLabel(
                    TimeZoneSettings.currentOffsetMinutes(),
                    context
                )
            )
        } else {
            TimeZoneSettings.formatOffsetLabel(
                TimeZoneSettings.offsetMinutes,
                context
            )
        }
    }

    /**
     * The catch-up offset is formatted like a timezone offset; when following the EPG timezone,
     * that label is wrapped in the follow-EPG string.
     */
    fun updateCatchupOffsetText() {
        val textView = catchupOffsetText
        if (textView == null || !isAdded) {
            return
        }
        val context = requireContext()
        var label = TimeZoneSettings.formatOffsetLabel(AppUtils.getCatchupOffsetMinutes(context), context)
        if (AppUtils.isFollowEpgTimezone(context)) {
            label = context.getString(R.string.prefs_catchup_offset_follow_epg, label)
        }
        textView.text = label
    }
    
    /**
     * The first TextView child of the header gets the section name, a space and one U+FFFC
     * character carrying an ImageSpan of the premium icon. The whole text is rebuilt from textRes
     * on each call, so icons never pile up. Any failure leaves the header as it was.
     */
    fun markPremiumSection(header: LinearLayout?, textRes: Int) {
        if (header == null) return
        
        try {
            // Trouver le TextView du titre dans le header
            var titleText: TextView? = null
            for (i in 0 until header.childCount) {
                val child = header.getChildAt(i)
                if (child is TextView) {
                    titleText = child
                    break
                }
            }
            
            if (titleText != null) {
                val sectionName = getString(textRes)

                // Icône indiquant une fonctionnalité premium
                val premiumDrawable = DrawableLoader.getDrawable(requireContext(), R.drawable.ic_premium)
                if (premiumDrawable != null) {
                    // mutate gives this drawable its own state, so the bounds and alpha set here
                    // do not change other uses of the same resource.
                    val icon = premiumDrawable.mutate()
                    // Dimension de l'icône en dp converti en px
                    val sizeDp = 18
                    // 18 dp is converted with the screen density; at density 2.0 that is 36 px,
                    // and at 1.5 it rounds 27.0 to 27 px.
                    val sizePx = Math.round(sizeDp * resources.displayMetrics.density)
                    icon.setBounds(0, 0, sizePx, sizePx)
                    icon.alpha = 255

                    val ssb = SpannableStringBuilder(sectionName)
                    ssb.append(' ')
                    val imgStart = ssb.length
                    ssb.append('\uFFFC') // caractère de remplacement pour l'image
                    val span = ImageSpan(icon, ImageSpan.ALIGN_BOTTOM)
                    // The span covers exactly one character, from imgStart to imgStart + 1, and
                    // EXCLUSIVE_EXCLUSIVE keeps it from growing if text is inserted at its edges.
                    ssb.setSpan(span, imgStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    titleText.text = ssb
                } else {
                    // Fallback sécurisé si l'icône n'est pas disponible
                    titleText.text = "$sectionName *"
                }

                // Dimmer légèrement si non premium
                titleText.alpha = if (isPremium) 1.0f else 0.7f
            }
        } catch (_: Exception) {}
    }

    /**
     * The summary shows the connection status, plus the preferred language when one is set. The
     * language is trimmed and lowercased with Locale.ROOT, so " EN " becomes "en"; null or blank
     * shows the status alone.
     */
    fun updateOpenSubtitlesStatus() {
        if (isAdded.not() || openSubtitlesStatusText == null) return
        try {
            val prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            val connected = prefs.getBoolean("open_subtitles_connected", false)
            val language = prefs.getString("open_subtitles_pref_lang", null)

            val statusLabel = if (connected) {
                getString(R.string.opensubtitles_status_connected)
            } else {
                getString(R.string.opensubtitles_status_disconnected)
            }

            val formatted = if (language != null && language.trim().isNotEmpty()) {
                getString(R.string.opensubtitles_settings_summary_format, statusLabel, language.trim().lowercase(Locale.ROOT))
            } else {
                statusLabel
            }

            openSubtitlesStatusText?.text = formatted
        } catch (_: Exception) {}
    }

    /**
     * Marks all five headers, then re-applies switch states; the one try block catches an unset
     * lateinit header or a missing resource.
     */
    fun updateSectionHeaders() {
        if (!isAdded) return

        try {
            markPremiumSection(playerHeader, R.string.prefs_section_player)
            markPremiumSection(historyFavoritesHeader, R.string.prefs_history_favorites)
            markPremiumSection(interfaceHeader, R.string.prefs_interface)
            markPremiumSection(searchHeader, R.string.pref_search_default_filter)
            markPremiumSection(backupHeader, R.string.prefs_backup_title)
            updateSwitchStates()
        } catch (_: Exception) {}
    }

    // Largeur du dialogue à 85 % de l'écran
    fun adjustDialogWidth(appDialog: AppDialog) {
        // The width is 85% of the display width, so 1080 px gives 918 after truncation; the height
        // wraps content, and nothing happens without a window or an activity.
        val window = appDialog.window
        if (window != null && activity != null) {
            val metrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
            window.setLayout((metrics.widthPixels * 0.85f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
    
    /**
     * Runs only in fallback mode with the view present. For non-premium users it first stores the
     * fixed values, then shows either the stored values (premium) or those fixed values, with
     * suppressListeners raised around the view writes.
     */
    fun updateSwitchStates() {
        if (!useFallbackSettings || !isAdded) return

        val root = view ?: return
        val prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        if (isPremium.not()) {
            // The return value of ensureBooleanPref is kept only for the VOD "all" key, so
            // AppCache is invalidated just when that value really changed.
            val shouldRefreshCache = ensureBooleanPref(prefs, "vod_all_group_enabled", false)
            ensureBooleanPref(prefs, "epg_favorites_menu_enabled", true)
            ensureBooleanPref(prefs, "epg_channel_name_two_lines", false)
            ensureBooleanPref(prefs, "epg_show_channel_numbers", false)
            ensureBooleanPref(prefs, "show_profile_in_menu", true)
            ensureBooleanPref(prefs, "show_drawer_buttons", true)
            ensureBooleanPref(prefs, "exit_without_confirmation", false)
            if (shouldRefreshCache) {
                AppCache.invalidate()
            }
        }
        // Non-premium users see fixed values: VOD all off, favorites menu on, two lines off,
        // channel numbers off, profile on, drawer buttons on, exit confirmation kept.
        val vodAllEnabled = if (isPremium) prefs.getBoolean("vod_all_group_enabled", false) else false
        val epgFavoritesMenuEnabled = if (isPremium) prefs.getBoolean("epg_favorites_menu_enabled", true) else true
        val epgTwoLinesEnabled = if (isPremium) prefs.getBoolean("epg_channel_name_two_lines", false) else false
        val epgShowNumbersEnabled = if (isPremium) prefs.getBoolean("epg_show_channel_numbers", true) else false
        val showProfileInMenuEnabled = if (isPremium) prefs.getBoolean("show_profile_in_menu", true) else true
        val showDrawerButtonsEnabled = if (isPremium) prefs.getBoolean("show_drawer_buttons", true) else true
        val exitWithoutConfirmationEnabled = if (isPremium) prefs.getBoolean("exit_without_confirmation", false) else false

        val ivVodAll = root.findViewById<ImageView>(R.id.ivVodGroupAllEnabled)
        val ivEpgFavoritesMenu = root.findViewById<ImageView>(R.id.ivEpgFavoritesMenuEnabled)
        val switchEpgTwoLines = root.findViewById<SwitchCompat>(R.id.switchEpgChannelNameTwoLines)
        val switchEpgChannelNumbers = root.findViewById<SwitchCompat>(R.id.switchEpgChannelNumbers)
        val switchShowProfile = root.findViewById<SwitchCompat>(R.id.switchShowProfileInMenu)
        val switchShowDrawerButtons = root.findViewById<SwitchCompat>(R.id.switchShowDrawerButtons)
        val switchExitWithoutConfirmation = root.findViewById<SwitchCompat>(R.id.switchExitWithoutConfirmation)

        // The try/finally guarantees the flag drops back to false even if a view write throws.
        suppressListeners = true
        try {
            setImageVisibleIfPresent(ivVodAll, vodAllEnabled)
            setImageVisibleSafe(ivEpgFavoritesMenu, epgFavoritesMenuEnabled)
            switchEpgTwoLines?.isChecked = epgTwoLinesEnabled
            switchEpgChannelNumbers?.isChecked = epgShowNumbersEnabled
            switchShowProfile?.isChecked = showProfileInMenuEnabled
            switchShowDrawerButtons?.isChecked = showDrawerButtonsEnabled
            switchExitWithoutConfirmation?.isChecked = exitWithoutConfirmationEnabled
        } finally {
            suppressListeners = false
        }
    }

    /**
     * Stores the value first, then shows it on the switch with listeners suppressed; a null switch
     * only stores it.
     */
    fun resetSwitch(
        prefs: SharedPreferences,
        switchView: SwitchCompat?,
        key: String,
        enabled: Boolean
    ) {
        ensureBooleanPref(prefs, key, enabled)
        switchView?.let {
            suppressListeners = true
            try {
                it.isChecked = enabled
            } finally {
                suppressListeners = false
            }
        }
    }

    /**
     * Order matters: disabled wins, then zero or negative means no delay. Under a minute shows
     * whole seconds (45000 becomes "45s"); otherwise whole minutes by integer division (90000
     * becomes "1m").
     */
    fun formatHistoryThreshold(thresholdMs: Long, disabled: Boolean): String {
        return when {
            disabled -> getString(R.string.prefs_disable_history)
            thresholdMs <= 0L -> getString(R.string.prefs_no_delay)
            thresholdMs < 60000L -> "${thresholdMs / 1000L}s"
            else -> "${thresholdMs / 60000L}m"
        }
    }
    
    /**
     * Matching ignores case; null or any unknown value shows the "all" label.
     */
    fun getSearchFilterLabel(filter: String?): String {
        return when {
            "movies".equals(filter, ignoreCase = true) -> getString(R.string.pref_search_filter_movies)
            "series".equals(filter, ignoreCase = true) -> getString(R.string.pref_search_filter_series)
            "channels".equals(filter, ignoreCase = true) -> getString(R.string.pref_search_filter_channels)
            "programs".equals(filter, ignoreCase = true) -> getString(R.string.pref_search_filter_programs)
            else -> getString(R.string.pref_search_filter_all)
        }
    }

    /**
     * "last", "epg" and "series" match without regard to case; everything else, null included,
     * shows the films label.
     */
    fun getStartupScreenLabel(screen: String?): String {
        return when {
            "last".equals(screen, ignoreCase = true) -> getString(R.string.prefs_startup_screen_last)
            "epg".equals(screen, ignoreCase = true) -> getString(R.string.prefs_startup_screen_epg)
            "series".equals(screen, ignoreCase = true) -> getString(R.string.prefs_startup_screen_series)
            else -> getString(R.string.prefs_startup_screen_films)
        }
    }
    
    /**
     * A saved code is returned as is. When nothing is saved, the system language is used if it is
     * one of the 11 supported codes, so "de" gives "de" and "ja" gives "en".
     */
    fun getSelectedLanguage(): String {
        val prefs = requireContext().getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("selected_language", "")
        if (!saved.isNullOrEmpty()) return saved
        
        // Langue par défaut basée sur la locale système
        val systemLocale = Locale.getDefault().language
        return when (systemLocale) {
            "fr", "en", "es", "it", "de", "pt", "pl", "tr", "nl", "ar", "hr" -> systemLocale
            else -> "en" // Défaut anglais
        }
    }

    /**
     * languages, radioButtons and languageNames are parallel arrays: index i names the same
     * language in all three. Their order must match, and onCreateView's label mapping must list
     * the same codes.
     */
    fun showLanguageDialog() {
        val builder = AlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_language_selector, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radioGroupLanguages)
        val rbFrench = dialogView.findViewById<RadioButton>(R.id.rbFrench)
        val rbEnglish = dialogView.findViewById<RadioButton>(R.id.rbEnglish)
        val rbSpanish = dialogView.findViewById<RadioButton>(R.id.rbSpanish)
        val rbItalian = dialogView.findViewById<RadioButton>(R.id.rbItalian)
        val rbGerman = dialogView.findViewById<RadioButton>(R.id.rbGerman)
        val rbPortuguese = dialogView.findViewById<RadioButton>(R.id.rbPortuguese)
        val rbPolish = dialogView.findViewById<RadioButton>(R.id.rbPolish)
        val rbTurkish = dialogView.findViewById<RadioButton>(R.id.rbTurkish)
        val rbDutch = dialogView.findViewById<RadioButton>(R.id.rbDutch)
        val rbArabic = dialogView.findViewById<RadioButton>(R.id.rbArabic)
        val rbCroatian = dialogView.findViewById<RadioButton>(R.id.rbCroatian)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val languages = arrayOf("fr", "en", "es", "it", "de", "pt", "pl", "tr", "nl", "ar", "hr")
        val radioButtons = arrayOf(
            rbFrench,
            rbEnglish,
            rbSpanish,
            rbItalian,
            rbGerman,
            rbPortuguese,
            rbPolish,
            rbTurkish,
            rbDutch,
            rbArabic,
            rbCroatian
        )
        val languageNames = arrayOf(
            getString(R.string.ui_francais),
            getString(R.string.ui_anglais),
            getString(R.string.ui_espagnol),
            getString(R.string.ui_italien),
            getString(R.string.ui_allemand),
            getString(R.string.ui_portugais),
            getString(R.string.ui_polonais),
            getString(R.string.ui_turc),
            getString(R.string.ui_neerlandais),
            getString(R.string.ui_arabe),
            getString(R.string.ui_croate)
        )
        val currentLanguage = getSelectedLanguage()
        // Only the first match is checked; if the current code has no button, no radio starts
        // checked.
        for (i in languages.indices) {
            if (languages[i] == currentLanguage) {
                radioButtons[i].isChecked = true
                break
            }
        }
        btnCancel.setOnClickListener(DismissClickListener(dialog, 6))
        // The confirm listener receives the parallel arrays, the code active when the dialog
        // opened and the dialog, so it can compare the choice and close the dialog.
        btnConfirm.setOnClickListener(LanguageConfirmListener(this, radioGroup, radioButtons, languages, languageNames, currentLanguage, dialog))
        // Initial focus goes to the first radio button, whichever language is checked.
        rbFrench.requestFocus()
        dialog.show()
    }

    /**
     * Saves the code, clears its postponed flag (for "de" the key is "postponed_language_de"),
     * updates the label, shows a toast, and posts DeferredAction(this, 4) after 500 ms on the main
     * looper. Any failure shows the error toast only if the fragment is still added.
     */
    fun applyLanguage(language: String, languageName: String) {
        try {
            val prefs = requireContext().getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE)
            
            // Sauvegarder la nouvelle langue
            prefs.edit().putString("selected_language", language).apply()
            
            // Supprimer l'état "postponed" pour cette langue
            val postponedKey = "postponed_language_$language"
            // This is a second, separate apply; the saved language and the postponed-key removal
            // are two edits, not one atomic write.
            prefs.edit().remove(postponedKey).apply()
            
            // Mettre à jour l'UI
            languageText?.text = languageName
            
            // Afficher le message informatif
            Toast.makeText(requireContext(), getString(R.string.language_changed_message), 
                Toast.LENGTH_SHORT).show()
            
            // Action différée après un court délai
            Handler(Looper.getMainLooper()).postDelayed(DeferredAction(this, 4), 500)
            
        } catch (_: Exception) {
            // En cas d'erreur, afficher un message d'échec
            if (isAdded) {
                Toast.makeText(requireContext(), getString(R.string.text_erreur), 
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The dialog shown last, so that a later one can replace or dismiss it. */
    fun trackDialog(shown: AppDialog) {
        dialog = shown
    }

    /**
     * Only forwards to pickBackupLocation with the same feature string.
     */
    fun showPremiumRequired(feature: String) {
        pickBackupLocation(feature)
    }

    fun pickBackupLocation(feature: String) {
        if (!isAdded) return
        // The isAdded check comes first because requireActivity throws once the fragment is
        // detached; the premium prompt's answer arrives through ListenerAdapter kind 14.
        AppUtils.requirePremium(requireActivity(), feature, ListenerAdapter(this, 14))
    }

    fun updateBackupStatus(statusText: TextView?, prefs: SharedPreferences) {
        if (statusText == null) return
        // A value of 0 or less, including a missing key, shows the never-backed-up text.
        val lastBackup = prefs.getLong("backup_last_at", 0L)
        if (lastBackup <= 0L) {
            statusText.setText(R.string.prefs_backup_status_never)
        } else {
            // The time is formatted in the default locale and timezone; 1700000000000 ms is shown
            // as its dd/MM HH:mm local date and time.
            val formatted = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
                .format(Date(lastBackup))
            statusText.text = getString(R.string.prefs_backup_status_value, formatted)
        }
    }

    /**
     * After normalization, each of the nine known presets gets its own label, and anything else
     * falls to the auto label.
     */
    fun updateBufferLabel(textView: TextView, presetRaw: String?) {
        val preset = normalizeBufferPreset(presetRaw)
        val label = when (preset) {
            "auto" -> getString(R.string.prefs_buffer_auto)
            "balanced" -> getString(R.string.prefs_buffer_balanced)
            "fast" -> getString(R.string.prefs_buffer_fast)
            "custom_0" -> getString(R.string.prefs_buffer_ultra_fast)
            "custom_1" -> getString(R.string.prefs_buffer_gaming)
            "custom_2" -> getString(R.string.prefs_buffer_standard)
            "custom_3" -> getString(R.string.prefs_buffer_stable)
            "custom_4" -> getString(R.string.prefs_buffer_maximum)
            "conservative" -> getString(R.string.prefs_buffer_conservative)
            else -> getString(R.string.prefs_buffer_auto)
        }
        textView.text = label
    }

    // The premium flag under the name the premium-granted callback (ListenerAdapter kind 14) sets.
    var isPremiumUser: Boolean
        get() = isPremium
        set(value) { isPremium = value }

    // Marks the premium sections and re-applies the switch states after a premium change.
    fun refreshPremiumViews() = updateSectionHeaders()

    companion object {
        @JvmField
        val filePickerMimeTypes = arrayOf(
            "application/zip",
            "application/x-zip-compressed",
            "application/json",
            "application/octet-stream",
            "text/plain",
            "*/*"
        )

        // All three helpers map true to VISIBLE and false to GONE, which also removes the view
        // from layout; this one takes a non-null image.
        @JvmStatic
        fun setImageVisible(image: ImageView, isVisible: Boolean) {
            image.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        // Null-tolerant version: a null image is ignored.
        @JvmStatic
        fun setImageVisibleSafe(image: ImageView?, isVisible: Boolean) {
            if (image != null) {
                image.visibility = if (isVisible) View.VISIBLE else View.GONE
            }
        }

        // Same null tolerance as setImageVisibleSafe, written with a safe call.
        @JvmStatic
        fun setImageVisibleIfPresent(image: ImageView?, isVisible: Boolean) {
            image?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        // Écrit la valeur voulue si la clé est absente ou différente ; indique si elle a changé
        @JvmStatic
        fun ensureBooleanPref(
            prefs: SharedPreferences?,
            key: String,
            desired: Boolean
        ): Boolean {
            // A null prefs object writes nothing and reports no change.
            if (prefs == null) return false
            val hasKey = prefs.contains(key)
            // An absent key always counts as changed. A present key is compared with desired, so
            // desired true with stored true gives false and stored false gives true.
            val changed = !hasKey || prefs.getBoolean(key, !desired) != desired
            if (changed) {
                // The write goes through InlineHelpers.putBoolean, and only when the value
                // changed.
                InlineHelpers.putBoolean(prefs, key, desired)
            }
            return changed
        }

        @JvmStatic
        fun scrollToPosition(recyclerView: RecyclerView, position: Int) {
            // Negative positions are clamped to 0. Posting defers the scroll until the
            // RecyclerView's queued work, such as a pending layout, has run.
            val target = if (position < 0) 0 else position
            recyclerView.post(RecyclerScrollTask(recyclerView, target, 3))
        }

        @JvmStatic
        fun normalizeBufferPreset(value: String?): String {
            // null and "" become "auto", the legacy "custom" becomes "custom_2", known names pass
            // through unchanged, and any other value becomes "auto".
            if (value.isNullOrEmpty()) return "auto"
            return when (value) {
                "auto", "balanced", "fast", "custom_0", "custom_1", "custom_2", "custom_3", "custom_4", "conservative" -> value
                "custom" -> "custom_2"
                else -> "auto"
            }
        }

        @JvmStatic
        fun applyBufferPreset(prefs: SharedPreferences, presetRaw: String?) {
            // Normalizing first makes the stored preset name and the values agree; "custom" is
            // saved back as "custom_2", and an unknown name as "auto".
            val preset = normalizeBufferPreset(presetRaw)
            // Each preset maps to one set of four BufferValues; "auto" and any unrecognized name
            // share the else set.
            val values = when (preset) {
                "balanced" -> BufferValues(320, 15000, 26000, 650)
                "fast" -> BufferValues(180, 9000, 17000, 350)
                "custom_0" -> BufferValues(150, 8000, 16000, 350)
                "custom_1" -> BufferValues(230, 12000, 21000, 550)
                "custom_2" -> BufferValues(320, 17000, 30000, 850)
                "custom_3" -> BufferValues(450, 24000, 42000, 1200)
                "custom_4" -> BufferValues(600, 34000, 60000, 1800)
                "conservative" -> BufferValues(480, 23000, 38000, 1100)
                else -> BufferValues(280, 14000, 26000, 600)
            }
            // One editor writes the preset name and all four buffer values, so apply commits them
            // together.
            prefs.edit()
                .putString("buffer_preset", preset)
                .putInt("buffer_playback_ms", values.playbackMs)
                .putInt("buffer_min_ms", values.minMs)
                .putInt("buffer_max_ms", values.maxMs)
                .putInt("buffer_rebuffer_ms", values.rebufferMs)
                .apply()
        }
    }
}
