/*
 * Runs the screen where a profile builds custom groups of live channels, movies and series for its
 * current playlist and picks which items belong to each. Three collapsible sections, keyed "LIVE",
 * "VOD" and "SERIE" in sectionBindings, list the groups of each type. Choosing a group sets
 * selectedType and selectedGroupId, loads that group's members into selectedKeys and reloads the
 * content grid. Every grid load goes through searchContent, which cancels the previous job and
 * runs loadContentItems; its result is pushed into visibleContent, whose observer hands it to the
 * grid adapter. The create, rename, delete and colour actions write through the repository, drop
 * the matching home cache and call refreshGroups, which reloads all three sections and re-syncs
 * the title, buttons and highlights, while a profile or playlist id of -1 is treated as absent and
 * empties the screen.
 */
package com.albevo.wave_iptv.ui.activities

import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.k2
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bb.CustomGroupContent
import customgroups.GroupSummary
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.oscar.flix.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.BaseActivity
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.SerieEntity
import app.customgroups.ColorOption
import app.customgroups.CustomGroupItem
import app.customgroups.GridBinding
import app.ui.adapter.ChannelRow
import app.ui.adapter.GroupListAdapter
import app.ui.adapter.GroupSelectionResult
import app.ui.adapter.MixedItemAdapter
import app.ui.GroupCountCache as LiveContentCache
import app.ui.AppCache as VodContentCache
import androidx.appcompat.app.AlertDialog as AppDialog
import java.util.Locale
import androidx.core.content.ContextCompat as ColorUtils
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.session.SessionManager2
import app.util.SearchOptimizer
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import androidx.core.view.ViewCompat as ViewTintCompat
import app.customgroups.CustomGroupCallback
import app.customgroups.nameRes
import app.customgroups.GroupDialogClickListener
import app.ui.GroupItem
import kotlin.jvm.internal.Ref

/**
 * Most state is kept per type string in parallel maps (groupsByType, selectedGroupIdsByType,
 * contentByTypeMap, sectionBindings). selectedGroupId is the copy of
 * selectedGroupIdsByType[selectedType] that the buttons, title and filters read, and selectType is
 * where the two are brought back in line.
 */
class CustomGroupManagementActivity : BaseActivity() {

    private lateinit var seriesEmptyGroupsView: TextView
    private lateinit var liveGroupsAdapter: GroupListAdapter
    private lateinit var moviesGroupsAdapter: GroupListAdapter
    private lateinit var seriesGroupsAdapter: GroupListAdapter
    lateinit var contentRecycler: RecyclerView
    private lateinit var contentGridLayoutManager: GridLayoutManager
    lateinit var contentAdapter: MixedItemAdapter
    lateinit var emptyContentView: TextView
    lateinit var searchView: SearchView
    lateinit var filterSelectedButton: ImageButton
    lateinit var groupFilterButton: ImageButton
    /**
     * Holds the rows the grid shows, and every load and single-row change goes through setValue
     * here. The coroutines can call setValue because lifecycleScope runs them on the main thread,
     * and the observer set in onCreate reacts to each new list.
     */
    private val visibleContent = MutableLiveData<List<ChannelRow>>()
    /**
     * Only "LIVE", "SERIE" or "VOD" are stored here, and the when blocks throughout treat any
     * value other than the first two as movies.
     */
    var selectedType: String = "VOD"
    /**
     * The chosen group within selectedType, or null. When it is null, rename, delete and palette
     * are disabled and the title falls back to the name hint.
     */
    var selectedGroupId: Long? = null
    /**
     * Filled in refreshGroups with one entry per section type, in the LIVE, VOD, SERIE order of
     * sectionBindings. Lookups of a selected group id search only the list of its own type.
     */
    private val groupsByType = linkedMapOf<String, List<GroupSummary>>()
    /**
     * Remembers the last chosen group for each type, so switching sections and back restores it.
     * selectType reads this first and falls back to the first group only when the entry holds
     * null.
     */
    val selectedGroupIdsByType = mutableMapOf<String, Long?>(
        "LIVE" to null,
        "VOD" to null,
        "SERIE" to null
    )
    /**
     * Source groups offered by the group filter, per type. Code here only resets entries to empty
     * lists; callers outside reach this same map through contentByType's cast.
     * updateGroupFilterButton enables the filter only when the entry for selectedType is
     * non-empty.
     */
    private val contentByTypeMap = mutableMapOf<String, List<Any>>(
        "LIVE" to emptyList(),
        "VOD" to emptyList(),
        "SERIE" to emptyList()
    )
    /**
     * Built once in onCreate and must be assigned before any call that reads it. Each binding's
     * expanded flag is the only record of whether its section is open, and only setSectionExpanded
     * changes it.
     */
    private lateinit var sectionBindings: Map<String, GridBinding>
    /**
     * Makes the first completed refreshGroups run selectType even when it was called with
     * autoSelectType false.
     */
    private var initialLoad = true
    /**
     * The running grid load. searchContent cancels it before starting another, so only the newest
     * query gets to write visibleContent.
     */
    private var searchJob: Job? = null
    private var entryPoint: String? = null
    /**
     * Members of the selected group within the current playlist, as type plus id. They set each
     * row's selected flag and decide whether the selected-only filter can be used.
     */
    var selectedKeys: Set<CustomGroupItem> = emptySet()
    /**
     * A row to focus or scroll to once the next list reaches the observer. It is cleared as soon
     * as that row is found in a list.
     */
    var pendingSelection: CustomGroupItem? = null
    /**
     * When true, the grid shows the selected group's content instead of search results.
     * updateFilterButton and updateGroupButtons force it back to false when there are no members
     * or no group.
     */
    var filterSelected: Boolean = false
    /**
     * One of three fields making up the group filter: its id, the text used in the button
     * description, and its type. selectType drops all three when the filter's type differs from
     * the new selectedType.
     */
    var groupFilterId: Long? = null
    var groupFilterValue: String? = null
    private var groupFilterType: String? = null
    /**
     * Profile and playlist ids are read from it fresh on each load or write, and -1 from either
     * means none is chosen.
     */
    lateinit var sessionManager: SessionManager2
    private var searchHadFocus: Boolean? = null
    lateinit var repository: k2

    private lateinit var headerSubtitle: TextView
    private lateinit var currentGroupTitle: TextView
    private lateinit var createGroupButton: MaterialButton
    lateinit var renameGroupButton: MaterialButton
    lateinit var deleteGroupButton: MaterialButton
    lateinit var editPaletteButton: MaterialButton
    private lateinit var liveSectionHeader: View
    private lateinit var moviesSectionHeader: View
    private lateinit var seriesSectionHeader: View
    private lateinit var liveChevron: ImageView
    private lateinit var moviesChevron: ImageView
    private lateinit var seriesChevron: ImageView
    private lateinit var liveCountView: TextView
    private lateinit var moviesCountView: TextView
    private lateinit var seriesCountView: TextView
    private lateinit var liveGroupsRecycler: RecyclerView
    private lateinit var moviesGroupsRecycler: RecyclerView
    private lateinit var seriesGroupsRecycler: RecyclerView
    private lateinit var liveEmptyGroupsView: TextView
    private lateinit var moviesEmptyGroupsView: TextView

    /**
     * Order matters: the palette dialog shows these names in this order and maps the tapped index
     * straight back into this list to get the hex value.
     */
    val colorOptions = listOf(
        ColorOption("#FFB300", R.string.custom_groups_color_amber),
        ColorOption("#7C4DFF", R.string.custom_groups_color_violet),
        ColorOption("#26A69A", R.string.custom_groups_color_teal),
        ColorOption("#42A5F5", R.string.custom_groups_color_sky),
        ColorOption("#EF5350", R.string.custom_groups_color_red),
        ColorOption("#AB47BC", R.string.custom_groups_color_purple),
        ColorOption("#FF7043", R.string.custom_groups_color_orange),
        ColorOption("#66BB6A", R.string.custom_groups_color_green)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_group_management)
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the window's text fields take soft-keyboard input.
        // ADJUST_PAN moves the window instead of resizing it when the keyboard opens.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        sessionManager = SessionManager2.getInstance(this)
        val database = AppDatabase.getInstance(applicationContext)
        repository = k2(database, 2)
        entryPoint = intent.getStringExtra(EXTRA_ENTRYPOINT)
        // An explicit type extra wins; otherwise the entry point picks one, with EPG giving "LIVE"
        // and films giving "VOD". With neither extra the value is null.
        val initialType = intent.getStringExtra(EXTRA_GROUP_TYPE)
            ?: when (entryPoint) {
                ENTRYPOINT_EPG -> "LIVE"
                ENTRYPOINT_FILMS -> "VOD"
                else -> null
            }
        // Normalises to the three known types, so null or an unknown value such as "MOVIE" opens
        // on movies.
        selectedType = when (initialType) {
            "LIVE" -> "LIVE"
            "SERIE" -> "SERIE"
            else -> "VOD"
        }

        // The views must be found before the updateGroupButtons call below, which reaches the
        // three action buttons, both filter buttons and possibly the search view.
        headerSubtitle = findViewById(R.id.tvHeaderSubtitle)
        currentGroupTitle = findViewById(R.id.tvLibraryTitle)
        createGroupButton = findViewById(R.id.btnCreateGroup)
        renameGroupButton = findViewById(R.id.btnRenameGroup)
        deleteGroupButton = findViewById(R.id.btnDeleteGroup)
        editPaletteButton = findViewById(R.id.btnEditPalette)
        liveSectionHeader = findViewById(R.id.sectionLiveHeader)
        moviesSectionHeader = findViewById(R.id.sectionMoviesHeader)
        seriesSectionHeader = findViewById(R.id.sectionSeriesHeader)
        liveChevron = findViewById(R.id.ivSectionLiveChevron)
        moviesChevron = findViewById(R.id.ivSectionMoviesChevron)
        seriesChevron = findViewById(R.id.ivSectionSeriesChevron)
        liveCountView = findViewById(R.id.tvSectionLiveCount)
        moviesCountView = findViewById(R.id.tvSectionMoviesCount)
        seriesCountView = findViewById(R.id.tvSectionSeriesCount)
        liveGroupsRecycler = findViewById(R.id.rvGroupsLive)
        moviesGroupsRecycler = findViewById(R.id.rvGroupsMovies)
        seriesGroupsRecycler = findViewById(R.id.rvGroupsSeries)
        liveEmptyGroupsView = findViewById(R.id.tvEmptyGroupsLive)
        moviesEmptyGroupsView = findViewById(R.id.tvEmptyGroupsMovies)
        seriesEmptyGroupsView = findViewById(R.id.tvEmptyGroupsSeries)
        contentRecycler = findViewById(R.id.rvContentLibrary)
        emptyContentView = findViewById(R.id.tvEmptyContent)
        searchView = findViewById(R.id.searchContentView)
        filterSelectedButton = findViewById(R.id.btnFilterSelected)
        groupFilterButton = findViewById(R.id.btnGroupFilter)

        // TextView marquee scrolling runs only while the view is selected, which lets long group
        // names scroll. updateCurrentGroupTitle sets the flag again after each text change.
        currentGroupTitle.isSelected = true
        // No group is chosen yet, so this dims and disables the action buttons and sets up both
        // filter buttons before any data arrives.
        updateGroupButtons()

        // Each adapter binds its two callbacks to its own type: the first handles a chosen group,
        // and the second opens the rename-or-delete menu for a group id.
        liveGroupsAdapter = GroupListAdapter(
            { selection -> selectGroupFromResult("LIVE", selection) },
            { groupId -> showGroupActionsDialog("LIVE", groupId) }
        )
        moviesGroupsAdapter = GroupListAdapter(
            { selection -> selectGroupFromResult("VOD", selection) },
            { groupId -> showGroupActionsDialog("VOD", groupId) }
        )
        seriesGroupsAdapter = GroupListAdapter(
            { selection -> selectGroupFromResult("SERIE", selection) },
            { groupId -> showGroupActionsDialog("SERIE", groupId) }
        )

        liveGroupsRecycler.layoutManager = LinearLayoutManager(this)
        liveGroupsRecycler.adapter = liveGroupsAdapter
        liveGroupsRecycler.setHasFixedSize(true)
        moviesGroupsRecycler.layoutManager = LinearLayoutManager(this)
        moviesGroupsRecycler.adapter = moviesGroupsAdapter
        moviesGroupsRecycler.setHasFixedSize(true)
        seriesGroupsRecycler.layoutManager = LinearLayoutManager(this)
        seriesGroupsRecycler.adapter = seriesGroupsAdapter
        seriesGroupsRecycler.setHasFixedSize(true)

        liveSectionHeader.setOnClickListener { toggleSection("LIVE") }
        moviesSectionHeader.setOnClickListener { toggleSection("VOD") }
        seriesSectionHeader.setOnClickListener { toggleSection("SERIE") }

        // Starts with only the live section marked open. setSectionExpanded compares against these
        // flags and does nothing when the requested state is already recorded.
        sectionBindings = mutableMapOf(
            "LIVE" to GridBinding(
                header = liveSectionHeader,
                chevron = liveChevron,
                countView = liveCountView,
                recycler = liveGroupsRecycler,
                emptyView = liveEmptyGroupsView,
                adapter = liveGroupsAdapter,
                expanded = true
            ),
            "VOD" to GridBinding(
                header = moviesSectionHeader,
                chevron = moviesChevron,
                countView = moviesCountView,
                recycler = moviesGroupsRecycler,
                emptyView = moviesEmptyGroupsView,
                adapter = moviesGroupsAdapter,
                expanded = false
            ),
            "SERIE" to GridBinding(
                header = seriesSectionHeader,
                chevron = seriesChevron,
                countView = seriesCountView,
                recycler = seriesGroupsRecycler,
                emptyView = seriesEmptyGroupsView,
                adapter = seriesGroupsAdapter,
                expanded = false
            )
        )

        setSectionExpanded("LIVE", expanded = true, animate = false)
        setSectionExpanded("VOD", expanded = false, animate = false)
        setSectionExpanded("SERIE", expanded = false, animate = false)

        // A tapped grid item is handed to a CustomGroupCallback built with this activity and a
        // second argument of 0.
        contentAdapter = MixedItemAdapter { item ->
            val key = CustomGroupItem(item.type, item.id)
            val isSelected = selectedKeys.contains(key)
            CustomGroupCallback(this, 0).invoke(item)
        }
        // Starts at four columns; updateGridColumns later sets four or five from the measured
        // width.
        contentGridLayoutManager = GridLayoutManager(this, 4)
        contentRecycler.layoutManager = contentGridLayoutManager
        contentRecycler.adapter = contentAdapter
        contentRecycler.setHasFixedSize(true)

        // Submits each new list and toggles the empty message, then tries to focus
        // pendingSelection, matching rows by type and id. The focus runs in a post so the adapter
        // has bound the rows first; if no holder exists for that position yet, the code only
        // scrolls there. pendingSelection is cleared in either case, but if the row is not in the
        // list it stays pending for the next emission.
        visibleContent.observe(this) { items ->
            val safeItems = items ?: emptyList()
            contentAdapter.submitList(safeItems)
            emptyContentView.visibility = if (safeItems.isEmpty()) View.VISIBLE else View.GONE
            val target = pendingSelection
            if (target != null) {
                val index = safeItems.indexOfFirst {
                    it.type == target.type && it.id == target.id
                }
                if (index != -1) {
                    contentRecycler.post {
                        val holder = contentRecycler.findViewHolderForAdapterPosition(index)
                        if (holder != null) {
                            focusView(holder.itemView)
                        } else {
                            contentRecycler.scrollToPosition(index)
                        }
                        pendingSelection = null
                    }
                }
            }
        }

        // Seeds an empty list so the observer runs at once and shows the empty message before the
        // first load finishes.
        if (visibleContent.value == null) {
            visibleContent.setValue(emptyList())
        }
        // Recomputes the column count whenever the grid's bounds change, for example after a
        // parent resize. The post below covers the first pass, once the parent has a width.
        contentRecycler.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            updateGridColumns()
        }
        contentRecycler.post { updateGridColumns() }

        // Both callbacks go through searchContent, which cancels any load still running, so fast
        // typing leaves only the last query's results on screen.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchContent(query.orEmpty(), immediate = true)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                searchContent(newText.orEmpty(), immediate = false)
                return true
            }
        })
        // The SearchView's inner text field gets its own colours, size, key handling and click
        // handling. The whole block is skipped when that field cannot be found.
        val searchText = searchView.findViewById<TextView>(R.id.search_src_text)
        if (searchText != null) {
            searchText.setTextColor(ColorUtils.getColor(this, R.color.text_primary))
            searchText.setHintTextColor(ColorUtils.getColor(this, R.color.text_secondary))
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            // A tap focuses the field, then hides the keyboard and the cursor, so a touch does not
            // by itself leave the soft keyboard open.
            searchText.setOnClickListener {
                searchText.isFocusable = true
                searchText.isFocusableInTouchMode = true
                searchText.requestFocus()
                hideKeyboard(searchText, clearFocus = false)
            }
            // On a remote, D-pad down leaves the search field for the content grid. Every other
            // key returns false and keeps its normal handling.
            searchText.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusView(contentRecycler)
                    true
                } else {
                    false
                }
            }
        }
        // Makes the SearchView's own plate background transparent.
        searchView.findViewById<View>(R.id.search_plate)?.setBackgroundColor(Color.TRANSPARENT)
        // When the inner field loses focus, the keyboard is hidden and focus is cleared from the
        // field.
        searchText?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view, clearFocus = true)
            }
        }
        // This listener covers the SearchView as a whole. Losing focus hides the keyboard without
        // clearing focus, and gaining it makes the inner field focusable in touch mode again.
        searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(searchText, clearFocus = false)
            } else {
                searchText?.isFocusableInTouchMode = true
            }
        }

        filterSelectedButton.setOnClickListener { toggleSelectedContent() }
        updateFilterButton()
        // Clicking only clears the active source-group filter, its label and its type, then
        // reloads the grid right away.
        groupFilterButton.setOnClickListener {
            groupFilterId = null
            groupFilterValue = null
            groupFilterType = null
            updateGroupFilterButton()
            searchContent(searchView.query?.toString().orEmpty(), immediate = true)
        }
        updateGroupFilterButton()
        createGroupButton.setOnClickListener { showCreateGroupDialog() }
        // The toast covers every case where no summary is found: no group is chosen, or the chosen
        // id is not in the loaded list of selectedType.
        renameGroupButton.setOnClickListener {
            selectedGroupSummary()?.let { showRenameGroupDialog(it) } ?: showTypeToast(selectedType)
        }
        deleteGroupButton.setOnClickListener {
            selectedGroupSummary()?.let { showDeleteGroupDialog(it) } ?: showTypeToast(selectedType)
        }
        editPaletteButton.setOnClickListener {
            selectedGroupSummary()?.let { showPaletteDialog(it) } ?: showTypeToast(selectedType)
        }

        // Both flags true make the first load select the starting type and, when that type has no
        // remembered group, its first group.
        updateSubtitle()
        refreshGroups(autoSelectType = true, autoSelectGroup = true)

        // The seen flag is stored per profile: profile 7 uses "custom_group_tutorial_seen_7", and
        // an absent profile (-1) uses "custom_group_tutorial_seen_global".
        val tutorialPrefs = getSharedPreferences("custom_group_management_prefs", MODE_PRIVATE)
        val profileId = sessionManager.getProfileId()
        val tutorialKey = "custom_group_tutorial_seen_" + (profileId.takeIf { it != -1L }?.toString() ?: "global")
        val shouldShowTutorial = !tutorialPrefs.getBoolean(tutorialKey, false)
        if (shouldShowTutorial) {
            // Posted to the decor view so the dialog opens after the first layout. The activity
            // state and the flag are checked again because either can change before the post runs.
            window.decorView.post {
                if (!isFinishing && !isDestroyed && tutorialPrefs.getBoolean(tutorialKey, false).not()) {
                    showTutorialDialog(tutorialPrefs, tutorialKey)
                }
            }
        }
    }

    /**
     * Resolves the selected id inside the list of selectedType. Returns null when nothing is
     * chosen, the type has no loaded list, or the id is no longer in it.
     */
    private fun selectedGroupSummary(): GroupSummary? {
        val groupId = selectedGroupId ?: return null
        val groups = groupsByType[selectedType] ?: return null
        return groups.firstOrNull { it.group.id == groupId }
    }

    // Live channels and VOD/series content are cached separately
    private fun invalidateTypeCache(type: String) {
        // VOD and SERIE both clear the same cache, and a type string other than the three known
        // ones invalidates nothing.
        when (type) {
            "LIVE" -> LiveContentCache.invalidate()
            "VOD", "SERIE" -> VodContentCache.invalidate()
        }
    }

    /**
     * Stores the choice under its type first. When the type differs, selectType is called without
     * forcing and reads the choice back from selectedGroupIdsByType. For example, with LIVE
     * showing, choosing movie group 12 sets the VOD entry to 12, and selectType then makes 12 the
     * selected group.
     */
    private fun selectGroupFromResult(type: String, selection: GroupSelectionResult) {
        selectedGroupIdsByType[type] = selection.groupId
        if (selectedType != type) {
            selectType(type, true, false, true)
            return
        }
        val current = selectedGroupId
        val groupId = selection.groupId
        // For a different group in the current type, the highlight, buttons, title and scroll
        // update at once. The group's members are then loaded, and only after that is the grid
        // reloaded, so rows are marked from the new selectedKeys; with no playlist, the members
        // are just cleared.
        if (current == null || current != groupId) {
            selectedGroupId = groupId
            updateSectionSelection()
            updateGroupButtons()
            updateCurrentGroupTitle(groupId, type)
            scrollToSelectedGroup(groupId, type, true)
            val playlistId = sessionManager.getPlaylistId()
            if (playlistId == -1L) {
                selectedKeys = emptySet()
                updateFilterButton()
            } else {
                lifecycleScope.launch {
                    loadSelectionForGroup(selection.groupId, playlistId)
                    searchContent(searchView.query?.toString().orEmpty(), immediate = false)
                }
            }
        } else {
            updateGroupButtons()
            scrollToSelectedGroup(groupId, type, true)
            updateCurrentGroupTitle(groupId, type)
        }
    }

    /**
     * With no profile or playlist, every per-type map, filter, list and count is reset on the spot
     * and the method returns. Otherwise groups are loaded off the main thread and applied once the
     * load returns.
     */
    fun refreshGroups(autoSelectType: Boolean, autoSelectGroup: Boolean) {
        val profileId = sessionManager.getProfileId()
        val playlistId = sessionManager.getPlaylistId()
        if (profileId == -1L || playlistId == -1L) {
            groupsByType.clear()
            contentByTypeMap.keys.forEach { contentByTypeMap[it] = emptyList() }
            selectedGroupIdsByType.keys.forEach { selectedGroupIdsByType[it] = null }
            groupFilterId = null
            groupFilterValue = null
            groupFilterType = null
            sectionBindings.values.forEach { binding ->
                binding.adapter.submitList(emptyList())
                binding.countView.text = "(0)"
            }
            visibleContent.setValue(emptyList())
            emptyContentView.visibility = View.VISIBLE
            selectedKeys = emptySet()
            updateCurrentGroupTitle(null, selectedType)
            updateGroupButtons()
            updateGroupFilterButton()
            sectionBindings.keys.forEach { type -> updateSectionVisibility(type) }
            return
        }
        lifecycleScope.launch {
            // associateWith runs one repository query per section type on the IO dispatcher and
            // yields a map in LIVE, VOD, SERIE order.
            val grouped = withContext(Dispatchers.IO) {
                sectionBindings.keys.associateWith { type -> repository.getGroups(profileId, playlistId, type) }
            }
            // The lists are replaced on the main thread after the IO call returns, before
            // adapters, counts and section visibility are refreshed from them.
            groupsByType.clear()
            groupsByType.putAll(grouped)
            sectionBindings.forEach { (type, binding) ->
                val groups = groupsByType[type].orEmpty()
                binding.adapter.submitList(groups)
                binding.countView.text = "(${groups.size})"
                updateSectionVisibility(type)
            }
            // A forced or first-time selection goes through selectType. Otherwise the current
            // selection is kept and only highlights, title and buttons are re-synced, so a renamed
            // group shows its new name and a cleared selection falls back to the hint.
            if (autoSelectType || initialLoad) {
                initialLoad = false
                selectType(selectedType, true, autoSelectGroup, false)
            } else {
                updateSectionSelection()
                updateCurrentGroupTitle(selectedGroupId, selectedType)
                updateGroupButtons()
            }
        }
    }

    /**
     * A collapsed section hides both its list and its empty message. An open one shows exactly one
     * of them, depending on whether its type has groups.
     */
    private fun updateSectionVisibility(type: String) {
        val binding = sectionBindings[type] ?: return
        val expanded = binding.expanded
        val recycler = binding.recycler
        val emptyView = binding.emptyView
        if (expanded) {
            val groups = groupsByType[type].orEmpty()
            val hasGroups = groups.isNotEmpty()
            recycler.visibility = if (hasGroups) View.VISIBLE else View.GONE
            emptyView.visibility = if (hasGroups) View.GONE else View.VISIBLE
        } else {
            recycler.visibility = View.GONE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Trims the query and replaces any running load. A cancelled load still inside its IO call
     * never reaches setValue, because withContext throws on resumption once the job is cancelled.
     */
    fun searchContent(query: String, immediate: Boolean) {
        val trimmed = query.trim()
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            loadContentItems(trimmed)
        }
    }

    /**
     * Switches the screen to a type. The subtitle is redrawn when the type changes or selection is
     * forced, and a group filter of another type is dropped. This section is then opened and the
     * others closed, after which the group, highlights, title, buttons, members and grid follow.
     */
    private fun selectType(type: String, loadContent: Boolean, forceSelection: Boolean, focusGroup: Boolean) {
        if (selectedType != type || forceSelection) {
            selectedType = type
            updateSubtitle()
        }
        val filterType = groupFilterType
        if (filterType != null && filterType != selectedType) {
            groupFilterId = null
            groupFilterValue = null
            groupFilterType = null
        }
        collapseOtherSections(type, true)
        setSectionExpanded(type, expanded = true, animate = true)
        // Forcing uses the type's remembered group, or else its first loaded group. For example,
        // nothing remembered and groups with ids 5 and 9 gives 5, while an empty type gives null.
        // The result is also written back as the remembered group.
        if (forceSelection) {
            val groupId = selectedGroupIdsByType[type] ?: groupsByType[type]?.firstOrNull()?.group?.id
            selectedGroupIdsByType[type] = groupId
            selectedGroupId = groupId
        } else {
            selectedGroupId = selectedGroupIdsByType[type]
        }
        updateSectionSelection()
        updateCurrentGroupTitle(selectedGroupId, type)
        updateGroupButtons()
        updateGroupFilterButton()
        val playlistId = sessionManager.getPlaylistId()
        lifecycleScope.launch {
            loadSelectionForGroup(selectedGroupId, playlistId)
        }
        scrollToSelectedGroup(selectedGroupId, type, focusGroup)
        if (loadContent) {
            searchContent(searchView.query?.toString().orEmpty(), immediate = false)
        }
    }

    /**
     * An open section is closed with no other change, keeping its selection. A closed one is
     * opened through selectType with forced selection, which also closes the others and reloads
     * the grid.
     */
    fun toggleSection(type: String) {
        val binding = sectionBindings[type] ?: return
        if (binding.expanded) {
            setSectionExpanded(type, expanded = false, animate = true)
            return
        }
        selectType(type, true, true, true)
    }

    /**
     * Does nothing when the binding already holds the requested state. The chevron turns to 90
     * degrees when open and 0 when closed, over 150 ms when animated.
     */
    private fun setSectionExpanded(type: String, expanded: Boolean, animate: Boolean) {
        val binding = sectionBindings[type] ?: return
        if (binding.expanded == expanded) return
        binding.expanded = expanded
        val targetRotation = if (expanded) 90f else 0f
        if (animate) {
            binding.chevron.animate().rotation(targetRotation).setDuration(150).start()
        } else {
            binding.chevron.rotation = targetRotation
        }
        val recycler = binding.recycler
        val emptyView = binding.emptyView
        // Closing fades each visible view out over 120 ms, then sets it GONE and restores alpha to
        // 1, so it is fully opaque the next time it is shown without an animation.
        if (!expanded) {
            listOf(recycler, emptyView).forEach { view ->
                if (view.visibility == View.VISIBLE) {
                    if (animate) {
                        view.animate().alpha(0f).setDuration(120).withEndAction {
                            view.visibility = View.GONE
                            view.alpha = 1f
                        }.start()
                    } else {
                        view.visibility = View.GONE
                        view.alpha = 1f
                    }
                }
            }
            return
        }
        // Opening shows the list when the type has groups, otherwise the empty message. An
        // animated opening starts the shown view at alpha 0 and fades it to 1 over 150 ms. Before
        // the first load there are no groups, so the empty message is the one shown.
        val hasGroups = groupsByType[type].orEmpty().isNotEmpty()
        if (hasGroups) {
            if (recycler.visibility != View.VISIBLE) {
                recycler.alpha = if (animate) 0f else 1f
                recycler.visibility = View.VISIBLE
                if (animate) {
                    recycler.animate().alpha(1f).setDuration(150).start()
                }
            }
            emptyView.visibility = View.GONE
        } else {
            recycler.visibility = View.GONE
            emptyView.alpha = if (animate) 0f else 1f
            emptyView.visibility = View.VISIBLE
            if (animate) {
                emptyView.animate().alpha(1f).setDuration(150).start()
            }
        }
    }

    /**
     * Closes every other open section, so after selectType only the chosen section is open.
     */
    private fun collapseOtherSections(type: String, animate: Boolean) {
        sectionBindings.filterKeys { it != type }.forEach { (otherType, binding) ->
            if (binding.expanded) {
                setSectionExpanded(otherType, expanded = false, animate = animate)
            }
        }
    }

    /**
     * Makes the view focusable in both modes and asks for focus now, then once more after a post.
     * The second request repeats after any pending layout, such as rows that were just bound.
     */
    private fun focusView(view: View) {
        if (!view.isFocusable) view.isFocusable = true
        if (!view.isFocusableInTouchMode) view.isFocusableInTouchMode = true
        if (!view.isFocused) {
            view.requestFocus()
        }
        view.post { view.requestFocus() }
    }

    /**
     * Prefers the custom name, then the original name; a blank result or an unknown group shows
     * the name hint. For example, a custom name of "" is kept over the original name, fails the
     * blank check and so shows the hint.
     */
    private fun updateCurrentGroupTitle(groupId: Long?, type: String) {
        val fallback = getString(R.string.custom_groups_dialog_name_hint)
        val name = if (groupId == null) {
            fallback
        } else {
            groupsByType[type]?.firstOrNull { it.group.id == groupId }
                ?.let { it.group.customName ?: it.group.originalName }
                ?.takeIf { it.isNotBlank() }
                ?: fallback
        }
        currentGroupTitle.text = name
        currentGroupTitle.isSelected = true
    }

    /**
     * The three group actions are usable and focusable only while a group is chosen, and are
     * dimmed to 0.45 otherwise. If one of them held focus, focus moves to the search view so it
     * does not stay on a disabled button.
     */
    private fun updateGroupButtons() {
        val hasGroup = selectedGroupId != null
        val buttons = listOf(renameGroupButton, deleteGroupButton, editPaletteButton)
        buttons.forEach { button ->
            button.isEnabled = hasGroup
            button.isFocusable = hasGroup
            button.isFocusableInTouchMode = hasGroup
            button.alpha = if (hasGroup) 1f else 0.45f
        }
        if (!hasGroup) {
            if (buttons.any { it.isFocused }) {
                searchView.requestFocus()
            }
            updateCurrentGroupTitle(null, selectedType)
        }
        // With no group, the selected-only filter is switched off, and updateFilterButton then
        // re-tints both filter buttons.
        if (!hasGroup) {
            filterSelected = false
        }
        updateFilterButton()
    }

    /**
     * Does nothing when the group has no members. Otherwise it flips the selected-only mode and
     * reloads the grid with the current query.
     */
    private fun toggleSelectedContent() {
        if (selectedKeys.isEmpty()) return
        filterSelected = !filterSelected
        updateFilterButton()
        searchContent(searchView.query?.toString().orEmpty(), immediate = true)
    }

    /**
     * Changes one row's selected flag by building a new list that holds a copy of that row, and
     * sets pendingSelection so the observer refocuses it. If the row is not shown, nothing
     * happens. If its flag already matches, only pendingSelection is set, and it takes effect on
     * the next list.
     */
    private fun updateItemSelection(key: CustomGroupItem, selected: Boolean) {
        val currentList = visibleContent.value ?: emptyList()
        val index = currentList.indexOfFirst { item ->
            item.type == key.type && item.id == key.id
        }
        if (index == -1) return
        val current = currentList[index]
        if (current.selected == selected) {
            pendingSelection = key
            return
        }
        val updated = current.copy(selected = selected)
        val newList = currentList.toMutableList()
        newList[index] = updated
        pendingSelection = key
        visibleContent.setValue(newList)
    }

    /**
     * Picks one of three sources. With selected-only on, it uses the selected group's content
     * (none without a group); with no group filter, a repository search over selectedType; with a
     * filter, that source group's content, narrowed in memory to selectedType and the query.
     */
    private suspend fun loadContentItems(query: String) {
        val profileId = sessionManager.getProfileId()
        val playlistId = sessionManager.getPlaylistId()
        if (profileId == -1L || playlistId == -1L) {
            visibleContent.setValue(emptyList())
            return
        }
        val normalizedQuery = SearchOptimizer.normalizeSearchText(query)
        // A blank query gives no tokens. The raw query, its tokens and its normalised form are all
        // passed to the repository search.
        val tokens: List<String> = if (query.isBlank()) emptyList() else ArrayList(SearchOptimizer.tokenize(query))
        val combined: List<CustomGroupContent>
        if (filterSelected) {
            val groupId = selectedGroupId
            combined = if (groupId == null) {
                emptyList()
            } else {
                withContext(Dispatchers.IO) { repository.getGroupContent(groupId, profileId) }
            }
        } else {
            val filterId = groupFilterId
            if (filterId == null) {
                val type = selectedType
                combined = withContext(Dispatchers.IO) {
                    repository.searchContent(type, profileId, playlistId, query, tokens, normalizedQuery)
                }
            } else {
                // A filter without a stored type falls back to selectedType. A filter of another
                // type keeps only rows of selectedType, and a non-blank query keeps only rows that
                // matchesSearch accepts for the normalised query.
                val filterType = groupFilterType ?: selectedType
                var loaded = withContext(Dispatchers.IO) {
                    repository.getSourceGroupContent(profileId, playlistId, filterType, filterId)
                }
                if (filterType != selectedType) {
                    loaded = loaded.filter { summary -> summary.type == selectedType }
                }
                if (!query.isBlank()) {
                    loaded = loaded.filter { summary -> matchesSearch(summary, normalizedQuery) }
                }
                combined = loaded
            }
        }
        // Every source is narrowed to rows of the current playlist before mapping.
        val filtered = combined.filter { summary -> summary.playlistId == playlistId }
        val mapped = filtered.map { summary ->
            val key = CustomGroupItem(summary.type, summary.id)
            val type = summary.type
            val groupName = summary.groupName
            // Live rows use their group name as subtitle (null when blank), and other rows use
            // their own subtitle. The meta line is the group name, or when that is blank or null,
            // the live type label for channels and the unassigned label for movies and series. For
            // example, a channel with group name "" gets no subtitle and the live label as meta.
            val subtitle = if (type == "LIVE") {
                groupName?.takeIf { it.isNotBlank() }
            } else {
                summary.subtitle
            }
            val meta = if (type == "LIVE") {
                groupName?.takeIf { it.isNotBlank() } ?: getString(R.string.custom_groups_type_live)
            } else {
                groupName?.takeIf { it.isNotBlank() } ?: getString(R.string.custom_groups_group_unassigned)
            }
            // Each row's selected flag is true when its type and id are in selectedKeys, so the
            // grid marks the current group's members.
            ChannelRow(
                summary.id,
                summary.title,
                subtitle,
                meta,
                summary.imageUrl,
                summary.playlistId,
                type,
                summary.original,
                selectedKeys.contains(key),
                summary.groupName
            )
        }
        visibleContent.setValue(mapped)
    }

    /**
     * A null group clears the members. Otherwise the group's entries are read, kept only for this
     * playlist and turned into type-plus-id keys, with the set dropping duplicates. Both paths
     * refresh the filter buttons.
     */
    private suspend fun loadSelectionForGroup(groupId: Long?, playlistId: Long) {
        if (groupId == null) {
            selectedKeys = emptySet()
            updateFilterButton()
            return
        }
        val entries = repository.getGroupItems(groupId)
        selectedKeys = entries
            .filter { entry -> entry.playlistId == playlistId }
            .map { entry -> CustomGroupItem(entry.contentType, entry.contentId) }
            .toSet()
        updateFilterButton()
    }

    /**
     * Expects the query already normalised, as loadContentItems passes it, and matches by
     * substring after normalising each candidate; an empty query matches everything. The row's own
     * texts are tried first, then the fields of its film, series or channel entity, and any other
     * original object fails.
     */
    fun matchesSearch(
        summary: CustomGroupContent,
        query: String
    ): Boolean {
        if (query.isEmpty()) return true
        val optionsValues = sequenceOf(
            summary.title,
            summary.subtitle,
            summary.groupName,
            summary.secondaryText
        ).filterNotNull()
        if (optionsValues.any { SearchOptimizer.normalizeSearchText(it).contains(query) }) return true
        return when (val item = summary.original) {
            is FilmEntity -> sequenceOf(item.title, item.groupName, item.genre, item.posterUrl).filterNotNull()
                .any { SearchOptimizer.normalizeSearchText(it).contains(query) }
            is SerieEntity -> sequenceOf(item.name, item.cover, item.releaseDate, item.rating, item.genre, item.lastModified.toString()).filterNotNull()
                .any { SearchOptimizer.normalizeSearchText(it).contains(query) }
            is ChaineTVEntity -> sequenceOf(item.name, item.groupName, item.streamUrl).filterNotNull()
                .any { SearchOptimizer.normalizeSearchText(it).contains(query) }
            else -> false
        }
    }

    /**
     * An empty member set disables the button, greys it at alpha 0.4 and switches selected-only
     * off. With members, the button is green while selected-only is on and the accent colour
     * otherwise. The group filter button is refreshed too, because its enabled state depends on
     * filterSelected.
     */
    fun updateFilterButton() {
        val isEmpty = selectedKeys.isEmpty()
        val hasSelection = !isEmpty
        if (isEmpty && filterSelected) {
            filterSelected = false
        }
        val tintColor = if (isEmpty) {
            ColorUtils.getColor(this, R.color.text_secondary)
        } else if (filterSelected) {
            ColorUtils.getColor(this, R.color.custom_group_success_green)
        } else {
            ColorUtils.getColor(this, R.color.accent_color)
        }
        filterSelectedButton.isEnabled = hasSelection
        filterSelectedButton.alpha = if (hasSelection) 1f else 0.4f
        filterSelectedButton.imageTintList = ColorStateList.valueOf(tintColor)
        filterSelectedButton.isSelected = filterSelected
        updateGroupFilterButton()
    }

    /**
     * Enabled only when selectedType has source groups and selected-only is off. It takes the
     * accent colour only while a filter id is set, and its description names the filter value when
     * that value is not blank.
     */
    private fun updateGroupFilterButton() {
        val availableGroups = contentByTypeMap[selectedType].orEmpty()
        val isEnabled = availableGroups.isNotEmpty() && !filterSelected
        groupFilterButton.isEnabled = isEnabled
        groupFilterButton.alpha = if (isEnabled) 1f else 0.4f
        val tintColor = when {
            !isEnabled -> ColorUtils.getColor(this, R.color.text_secondary)
            groupFilterId != null -> ColorUtils.getColor(this, R.color.accent_color)
            else -> ColorUtils.getColor(this, R.color.text_secondary)
        }
        groupFilterButton.imageTintList = ColorStateList.valueOf(tintColor)
        val description = if (groupFilterId != null && !groupFilterValue.isNullOrBlank()) {
            getString(R.string.custom_groups_filter_groups_with_value, groupFilterValue)
        } else {
            getString(R.string.custom_groups_filter_groups)
        }
        groupFilterButton.contentDescription = description
    }

    private fun updateSubtitle() {
        val typeLabel = when (selectedType) {
            "SERIE" -> getString(R.string.custom_groups_type_series)
            "LIVE" -> getString(R.string.custom_groups_type_live)
            else -> getString(R.string.custom_groups_type_movies)
        }
        // Lowercasing with Locale.ROOT keeps the label's casing independent of the device locale's
        // rules.
        headerSubtitle.text = getString(R.string.custom_groups_header_subtitle, typeLabel.lowercase(Locale.ROOT))
    }

    /**
     * Sizes the grid for four or five columns, returning early until the layout manager exists and
     * the parent has a width. For example, with 1920 px available, a card width of 300, spacing of
     * 16 and padding of 32, six columns fit, are capped at five, and the grid is set to 5*300 +
     * 4*16 + 32 = 1596 px. With 1000 px, only three fit, four are still used, and the width is
     * capped at 1000.
     */
    private fun updateGridColumns() {
        if (!::contentGridLayoutManager.isInitialized) {
            return
        }
        val parent = contentRecycler.parent as? View ?: return
        val parentWidth = parent.width
        if (parentWidth <= 0) return
        val layoutParams = contentRecycler.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val availableWidth = parentWidth - layoutParams.marginStart - layoutParams.marginEnd
        if (availableWidth <= 0) return
        val minCardWidth = resources.getDimensionPixelSize(R.dimen.custom_group_grid_max_item_width)
        val horizontalSpacing = resources.getDimensionPixelSize(R.dimen.custom_group_grid_item_spacing)
        val contentHorizontalPadding = contentRecycler.paddingStart + contentRecycler.paddingEnd
        val computedColumns = (availableWidth / minCardWidth).coerceAtLeast(1)
        val targetColumns = computedColumns.coerceIn(4, 5)
        val targetWidth = targetColumns * minCardWidth + horizontalSpacing * (targetColumns - 1) + contentHorizontalPadding
        val clampedWidth = minOf(targetWidth, availableWidth)
        // Requires the grid's layout params to be ConstraintLayout params. A horizontalBias of 0
        // pins the narrowed grid to the start edge, and the span count is set only when it
        // changes.
        val lp = contentRecycler.layoutParams as ConstraintLayout.LayoutParams
        lp.width = clampedWidth
        lp.horizontalBias = 0f
        contentRecycler.layoutParams = lp
        if (contentGridLayoutManager.spanCount != targetColumns) {
            contentGridLayoutManager.spanCount = targetColumns
        }
    }

    /**
     * Hides the soft keyboard only when the view is attached and has a window token, and clears
     * focus only when asked. It always hides a text view's cursor, so a field can keep focus
     * without showing a caret.
     */
    fun hideKeyboard(view: View?, clearFocus: Boolean) {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        val token = view?.windowToken
        if (token != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(token, 0)
        }
        if (clearFocus && view != null) {
            view.clearFocus()
        }
        if (view is TextView) {
            view.isCursorVisible = false
        }
    }

    /**
     * Gives the dialog's window the same input mode as the activity and hides the keyboard
     * whenever the field loses focus. It also posts one hide, so the field starts with no keyboard
     * and no cursor until it is used.
     */
    fun configureDialogInput(dialog: AppDialog, editText: TextInputEditText) {
        dialog.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            )
        }
        editText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(view, clearFocus = true)
            }
        }
        editText.post { hideKeyboard(editText, clearFocus = false) }
    }

    /**
     * Only the section of selectedType gets the id and the other two get null, so at most one
     * group is highlighted across the three lists.
     */
    private fun updateSectionSelection() {
        sectionBindings["LIVE"]?.adapter?.setSelectedGroupId(if (selectedType == "LIVE") selectedGroupId else null)
        sectionBindings["VOD"]?.adapter?.setSelectedGroupId(if (selectedType == "VOD") selectedGroupId else null)
        sectionBindings["SERIE"]?.adapter?.setSelectedGroupId(if (selectedType == "SERIE") selectedGroupId else null)
    }

    /**
     * Shows a short toast asking for a group of the named type to be chosen; any type other than
     * LIVE or SERIE is named as movies.
     */
    fun showTypeToast(type: String) {
        val label = when (type) {
            "LIVE" -> getString(R.string.custom_groups_toast_type_live)
            "SERIE" -> getString(R.string.custom_groups_toast_type_series)
            else -> getString(R.string.custom_groups_toast_type_movies)
        }
        Toast.makeText(this, getString(R.string.custom_groups_toast_select_group, label), Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds three slides into a ViewFlipper inside a custom dialog. stepIndex lives in this call
     * and is shared by the two button listeners and updateStep. The seen flag is written only when
     * Done is pressed on the last step, so a dialog closed any other way shows again next time.
     */
    private fun showTutorialDialog(prefs: SharedPreferences, key: String) {
        if (isFinishing || isDestroyed) return
        val tutorialEntries = listOf(
            Triple(R.drawable.ic_tutorial_01, R.string.custom_groups_tutorial_title_1, R.string.custom_groups_tutorial_description_1),
            Triple(R.drawable.ic_tutorial_02, R.string.custom_groups_tutorial_title_2, R.string.custom_groups_tutorial_description_2),
            Triple(R.drawable.ic_tutorial_03, R.string.custom_groups_tutorial_title_3, R.string.custom_groups_tutorial_description_3)
        )
        val view = layoutInflater.inflate(R.layout.dialog_custom_group_tutorial, null)
        val flipper = view.findViewById<ViewFlipper>(R.id.vfTutorialSlides)
        val counterView = view.findViewById<TextView>(R.id.tv_tutorial_step_counter)
        val nextButton = view.findViewById<MaterialButton>(R.id.btn_tutorial_next)
        val prevButton = view.findViewById<MaterialButton>(R.id.btn_tutorial_prev)
        val indicatorViews = listOf(
            view.findViewById<View>(R.id.tvTutorialStep1),
            view.findViewById<View>(R.id.tvTutorialStep2),
            view.findViewById<View>(R.id.tvTutorialStep3)
        )

        tutorialEntries.forEach { (imageRes, titleRes, descRes) ->
            val slide = layoutInflater.inflate(R.layout.item_custom_group_tutorial_step, flipper, false)
            slide.findViewById<ImageView>(R.id.ivTutorialStep).setImageResource(imageRes)
            slide.findViewById<TextView>(R.id.tv_tutorial_step_title).setText(titleRes)
            slide.findViewById<TextView>(R.id.tv_tutorial_step_description).setText(descRes)
            flipper.addView(slide)
        }

        val totalSteps = tutorialEntries.size
        var stepIndex = 0

        // Redraws for stepIndex. For example, at index 2 of 3, the counter gets 3 and 3, the back
        // button is shown, the next button reads Done, and only the third mark is tinted in the
        // accent colour at full alpha while the others are grey at 0.5.
        fun updateStep() {
            flipper.displayedChild = stepIndex
            counterView.text = getString(R.string.custom_groups_tutorial_counter, stepIndex + 1, totalSteps)
            val isFirst = stepIndex == 0
            val isLast = stepIndex == totalSteps - 1
            prevButton.visibility = if (!isFirst) View.VISIBLE else View.GONE
            prevButton.isEnabled = !isFirst
            nextButton.setText(if (isLast) R.string.custom_groups_tutorial_done else R.string.custom_groups_tutorial_next)
            val current = stepIndex
            if (indicatorViews.isNotEmpty()) {
                val active = ColorUtils.getColor(this, R.color.accent_color)
                val inactive = ColorUtils.getColor(this, R.color.text_secondary)
                indicatorViews.forEachIndexed { idx, indicator ->
                    val color = if (idx == current) active else inactive
                    ViewTintCompat.setBackgroundTintList(indicator, ColorStateList.valueOf(color))
                    indicator.alpha = if (idx == current) 1f else 0.5f
                }
            }
        }

        updateStep()

        val dialog = AlertDialogBuilder(this)
            .setView(view)
            .create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
        // Focus starts on the next button, so a remote can step through the tutorial without
        // touching the screen.
        dialog.setOnShowListener {
            styleDialogButtons(dialog)
            nextButton.requestFocus()
        }

        nextButton.setOnClickListener {
            if (stepIndex >= totalSteps - 1) {
                prefs.edit().putBoolean(key, true).apply()
                dialog.dismiss()
            } else {
                stepIndex += 1
                updateStep()
            }
        }

        prevButton.setOnClickListener {
            if (stepIndex > 0) {
                stepIndex -= 1
                updateStep()
            }
        }

        dialog.show()
    }

    /**
     * Ignores ids that are not in the type's loaded list. Item 0 renames and any other index
     * deletes. The title uses the custom name, then the original name, then an empty string.
     */
    private fun showGroupActionsDialog(type: String, groupId: Long) {
        val summary = groupsByType[type]?.firstOrNull { it.group.id == groupId } ?: return
        val actions = arrayOf<CharSequence>(
            getString(R.string.custom_groups_action_rename),
            getString(R.string.custom_groups_action_delete)
        )
        val group = summary.group
        val builder = AlertDialogBuilder(this)
            .setTitle(group.customName ?: group.originalName ?: "")
            .setItems(actions) { _, which ->
                if (which == 0) {
                    showRenameGroupDialog(summary)
                } else {
                    showDeleteGroupDialog(summary)
                }
            }
        createStyledDialog(builder).show()
    }

    /**
     * Creates a group of selectedType, as read when Save is pressed; a blank name or an absent
     * profile or playlist does nothing. After the write, the type's home cache is dropped and the
     * groups reload without changing the current selection.
     */
    private fun showCreateGroupDialog() {
        val input = layoutInflater.inflate(R.layout.dialog_custom_group_text_input, null)
        val inputLayout = input.findViewById<TextInputLayout>(R.id.dialogInputLayout)
        val editText = input.findViewById<TextInputEditText>(R.id.dialogInputEditText)
        inputLayout.hint = getString(R.string.custom_groups_dialog_name_hint)
        inputLayout.isHintEnabled = true
        inputLayout.isHintAnimationEnabled = true
        editText.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.custom_groups_dialog_title_create)
        val dialog = builder.setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.dialog_action_save) { _, _ ->
                val name = editText.text?.toString().orEmpty().trim()
                val profileId = sessionManager.getProfileId()
                val playlistId = sessionManager.getPlaylistId()
                if (name.isNotBlank() && profileId != -1L && playlistId != -1L) {
                    val type = selectedType
                    lifecycleScope.launch {
                        repository.createGroup(name, type, profileId, playlistId)
                        invalidateTypeCache(type)
                        refreshGroups(autoSelectType = false, autoSelectGroup = false)
                    }
                }
            }
            .create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
        configureDialogInput(dialog, editText)
        dialog.setOnShowListener {
            styleDialogButtons(dialog)
            focusView(editText)
        }
        dialog.show()
    }

    /**
     * Prefills the current name and puts the cursor at its end. A blank new name is ignored, and
     * after renaming the groups reload with the selection kept.
     */
    private fun showRenameGroupDialog(summary: GroupSummary) {
        val input = layoutInflater.inflate(R.layout.dialog_custom_group_text_input, null)
        val inputLayout = input.findViewById<TextInputLayout>(R.id.dialogInputLayout)
        val editText = input.findViewById<TextInputEditText>(R.id.dialogInputEditText)
        inputLayout.hint = getString(R.string.custom_groups_dialog_name_hint)
        inputLayout.isHintEnabled = true
        inputLayout.isHintAnimationEnabled = true
        editText.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        val group = summary.group
        editText.setText(group.customName ?: group.originalName ?: "")
        editText.setSelection(editText.text?.length ?: 0)

        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.custom_groups_action_rename)
        val dialog = builder.setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.dialog_action_save) { _, _ ->
                val name = editText.text?.toString().orEmpty().trim()
                if (name.isNotBlank()) {
                    val type = selectedType
                    lifecycleScope.launch {
                        repository.renameGroup(summary.group.id, name)
                        invalidateTypeCache(type)
                        refreshGroups(autoSelectType = false, autoSelectGroup = false)
                    }
                }
            }
            .create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
        configureDialogInput(dialog, editText)
        dialog.setOnShowListener {
            styleDialogButtons(dialog)
            focusView(editText)
        }
        dialog.show()
    }

    /**
     * After deleting, the selection is cleared if it was this group, before refreshGroups runs, so
     * the title, buttons and grid members fall back to no group.
     */
    private fun showDeleteGroupDialog(summary: GroupSummary) {
        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.custom_groups_action_delete)
        builder.setMessage(R.string.custom_groups_dialog_delete_confirm)
        val confirmBuilder = builder.setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.dialog_action_delete) { _, _ ->
                val type = selectedType
                lifecycleScope.launch {
                    repository.deleteGroup(summary.group.id)
                    if (selectedGroupId == summary.group.id) {
                        selectedGroupIdsByType[type] = null
                        selectedGroupId = null
                    }
                    invalidateTypeCache(type)
                    refreshGroups(autoSelectType = false, autoSelectGroup = false)
                }
            }
        createStyledDialog(confirmBuilder).show()
    }

    /**
     * The tapped index maps straight into colorOptions. The chosen hex is saved, the cache dropped
     * and the groups reloaded.
     */
    private fun showPaletteDialog(summary: GroupSummary) {
        val names = colorOptions.map { option -> getString(option.nameRes) as CharSequence }.toTypedArray()
        val builder = AlertDialogBuilder(this)
        builder.setTitle(R.string.custom_groups_dialog_title_edit_palette)
        val itemsBuilder = builder.setItems(names) { _, which ->
            val colorHex = colorOptions[which].hex
            val type = selectedType
            lifecycleScope.launch {
                repository.updateGroupColor(summary.group.id, colorHex)
                invalidateTypeCache(type)
                refreshGroups(autoSelectType = false, autoSelectGroup = false)
            }
        }
        createStyledDialog(itemsBuilder).show()
    }

    /**
     * Button styling waits for the show listener because an AlertDialog creates its buttons only
     * when shown, and getButton returns null before that.
     */
    private fun createStyledDialog(builder: AlertDialogBuilder): AppDialog {
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
        dialog.setOnShowListener { styleDialogButtons(dialog) }
        return dialog
    }

    /**
     * Does nothing unless focusing is requested and a group id is given, or when the adapter does
     * not know the id. The scroll is posted so it runs after the list has been laid out.
     */
    private fun scrollToSelectedGroup(groupId: Long?, type: String, focusGroup: Boolean) {
        if (!focusGroup || groupId == null) return
        val binding = sectionBindings[type] ?: return
        val adapter = binding.adapter
        val position = adapter.positionOfGroup(groupId)
        if (position != null) {
            binding.recycler.post {
                binding.recycler.scrollToPosition(position)
            }
        }
    }

    /**
     * Restyles whichever of the three standard buttons exist. Each gets its own mutated copy of
     * the background drawable, so the buttons do not share drawable state. Sizes are converted
     * from dp: at density 2, 18, 10 and 8 dp become 36, 20 and 16 px.
     */
    fun styleDialogButtons(dialog: AppDialog) {
        val buttonIds = listOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL
        )
        val backgroundTint = ColorUtils.getDrawable(this, R.drawable.action_button_background)
        val textColor = ColorUtils.getColor(this, android.R.color.white)
        val horizontalPadding = (resources.displayMetrics.density * 18f).roundToInt()
        val verticalPadding = (resources.displayMetrics.density * 10f).roundToInt()
        val margin = (resources.displayMetrics.density * 8f).roundToInt()
        buttonIds.forEach { which ->
            dialog.getButton(which)?.let button@{ button ->
                button.background = backgroundTint?.constantState?.newDrawable()?.mutate()
                button.backgroundTintList = null
                button.setTextColor(textColor)
                button.stateListAnimator = null
                button.isAllCaps = false
                button.setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding
                )
                val layoutParams = (button.layoutParams as ViewGroup.MarginLayoutParams)
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.marginStart = margin
                layoutParams.marginEnd = margin
                button.layoutParams = layoutParams
            }
        }
    }

    // Members the listeners and coroutines of app.customgroups reach.

    /** The last shown state of the content grid (true: rows), so the fade runs only on a change. */
    var hasPendingChange: Boolean = false

    /** The source groups offered by the group filter, per type. */
    @Suppress("UNCHECKED_CAST")
    val contentByType: MutableMap<String, List<GroupItem>>
        get() = contentByTypeMap as MutableMap<String, List<GroupItem>>

    /** The loaded custom groups, per type. */
    val groupCache: MutableMap<String, List<GroupSummary>> get() = groupsByType

    /**
     * This member and the next five only forward to private methods, giving callers outside the
     * class access with no added behaviour.
     */
    fun updateLayoutColumns() = updateGridColumns()

    fun showRenameDialog(summary: GroupSummary) = showRenameGroupDialog(summary)

    fun confirmDelete(summary: GroupSummary) = showDeleteGroupDialog(summary)

    fun showDialog(builder: AlertDialogBuilder): AppDialog = createStyledDialog(builder)

    fun applySearch(query: String, immediate: Boolean) = searchContent(query, immediate)

    fun releaseFocus(view: View?, clearFocus: Boolean) = hideKeyboard(view, clearFocus)

    /**
     * Only the activated state changes, which state-list drawables and colours can react to as a
     * highlight.
     */
    fun setFieldHighlighted(field: TextView, highlighted: Boolean) {
        field.isActivated = highlighted
    }

    /** Shows the soft keyboard for the view, or hides it and clears the view's focus. */
    fun toggleKeyboard(view: View?, show: Boolean) {
        // A null view with show true falls through to the hide branch, where hideKeyboard does
        // nothing for a null view.
        if (show && view != null) {
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, 0)
        } else {
            hideKeyboard(view, clearFocus = true)
        }
    }

    /** Opens the list the focused view holds. */
    fun openColorList(view: View) {
        // performClick runs whatever click listener the view has, as a tap would.
        view.performClick()
    }

    /** Gives the group a colour (null: none), then shows the change. */
    fun applyColor(groupId: Long, colorHex: String?) {
        // Follows the same write, cache-drop and reload steps as the palette dialog, but for any
        // group id. The type is read before launching, so the cache dropped is the one for
        // selectedType at call time.
        val type = selectedType
        lifecycleScope.launch {
            repository.updateGroupColor(groupId, colorHex)
            invalidateTypeCache(type)
            refreshGroups(autoSelectType = false, autoSelectGroup = false)
        }
    }

    /** The name dialog of a new group of the chosen type. */
    fun showNameDialog(playlistId: Long, userId: Long, type: String) {
        // Calls the listener's onClick directly, with a null dialog and 0 as the index. The
        // listener is built from a one-item list holding the given type, a fresh IntRef, this
        // activity and the given ids.
        GroupDialogClickListener(listOf(type), Ref.IntRef(), this, playlistId, userId).onClick(null, 0)
    }

    companion object {
        /** Kept for the tutorial's focus runnable, which reads it before focusing. */
        @JvmField
        val defaultPosition = 0

        /**
         * Forwards to the private selectGroupFromResult of the given activity.
         */
        @JvmStatic
        fun selectGroupFromResult(activity: CustomGroupManagementActivity, type: String, selection: GroupSelectionResult) =
            activity.selectGroupFromResult(type, selection)

        /** Drops the cached content of the type, so the homes load it again. */
        @JvmStatic
        fun refreshForType(type: String) {
            // Uses the same mapping as invalidateTypeCache, but needs no activity instance.
            when (type) {
                "LIVE" -> LiveContentCache.invalidate()
                "VOD", "SERIE" -> VodContentCache.invalidate()
            }
        }

        /**
         * Forwards to the private updateItemSelection of the given activity.
         */
        @JvmStatic
        fun updateItemSelection(activity: CustomGroupManagementActivity, key: CustomGroupItem, selected: Boolean) =
            activity.updateItemSelection(key, selected)

        /** Loads the membership of a group in the playlist (null or -1: none). */
        @JvmStatic
        suspend fun loadSelectionSet(activity: CustomGroupManagementActivity, groupId: Long?, playlistId: Long) =
            activity.loadSelectionForGroup(groupId?.takeIf { it != -1L }, playlistId)

        /**
         * Forwards to selectedGroupSummary of the given activity.
         */
        @JvmStatic
        fun findSelectedGroup(activity: CustomGroupManagementActivity): GroupSummary? = activity.selectedGroupSummary()

        /**
         * Clears whatever map is passed. Given groupCache, this empties the activity's loaded
         * groups until the next refreshGroups.
         */
        @JvmStatic
        fun invalidateCache(cache: MutableMap<String, List<GroupSummary>>) = cache.clear()

        /** Draws one tutorial step: slide, counter, buttons and the step marks. */
        @JvmStatic
        fun updateTutorialStep(
            totalSteps: Int,
            counter: TextView,
            flipper: ViewFlipper,
            back: MaterialButton,
            next: MaterialButton,
            activity: CustomGroupManagementActivity,
            indicators: List<*>,
            currentIndex: Ref.IntRef
        ) {
            // Draws the same way as the local updateStep in showTutorialDialog, but reads the step
            // from an IntRef and skips the slide change when the step is past the flipper's
            // children. On step 0 the back button is hidden and disabled, and from the last step
            // on, the next button reads Done. Entries in indicators that are not views are
            // skipped.
            val step = currentIndex.element
            if (step < flipper.childCount) flipper.displayedChild = step
            counter.text = activity.getString(R.string.custom_groups_tutorial_counter, step + 1, totalSteps)
            back.visibility = if (step > 0) View.VISIBLE else View.GONE
            back.isEnabled = step > 0
            next.setText(if (step >= totalSteps - 1) R.string.custom_groups_tutorial_done else R.string.custom_groups_tutorial_next)
            val active = ColorUtils.getColor(activity, R.color.accent_color)
            val inactive = ColorUtils.getColor(activity, R.color.text_secondary)
            indicators.forEachIndexed { index, indicator ->
                if (indicator is View) {
                    ViewTintCompat.setBackgroundTintList(indicator, ColorStateList.valueOf(if (index == step) active else inactive))
                    indicator.alpha = if (index == step) 1f else 0.5f
                }
            }
        }

        /**
         * Intent extra keys and entry-point values that onCreate reads to pick the starting type.
         */
        private const val EXTRA_GROUP_TYPE = "extra_group_type"
        private const val EXTRA_ENTRYPOINT = "extra_entrypoint"
        private const val ENTRYPOINT_EPG = "entry_epg"
        private const val ENTRYPOINT_FILMS = "entry_films"
    }
}
