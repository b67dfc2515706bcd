/*
 * One Function1 dispatches many EPG screen events by integer kind. Each branch casts the untyped
 * argument to the type it expects: a group, program, navigation target, playlist id, count map or
 * view. A wrong type throws ClassCastException. Most branches forward to fragment methods or post
 * a GroupTaskRunner on the fragment's view. The focus branches share pendingScrollRunnable,
 * detailsShown and groupFocusPending on the fragment to debounce group focus.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.navigation.NavigationTarget
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.viewmodels.NavigationViewModel

/**
 * Callbacks de l'écran EPG ; [kind] choisit le corps exécuté.
 */
public class EpgFragmentCallback(
    private val kind: Int,
    private val fragment: EpgFragment,
) : kotlin.jvm.functions.Function1<Any?, Any?> {

    /**
     * The when is an expression, so each branch's last value is returned: a Boolean for kind 12
     * and Unit for every other kind.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {

        // Kinds 0, 8 and 10 differ only in the mode given to GroupTaskRunner (0, 2, 4). Posting
        // defers the work to the view's message queue, and nothing happens when the view is null.
        0 -> {
            val group = arg as GroupEntity
            fragment.view?.post(GroupTaskRunner(fragment, group, 0))
            kotlin.Unit
        }

        1 -> {
            val group = arg as GroupEntity
            // The task scheduled earlier is cancelled before state is reset, so these branches
            // never leave more than one delayed group task pending.
            fragment.view?.removeCallbacks(fragment.pendingScrollRunnable)
            fragment.pendingScrollRunnable = null
            fragment.detailsShown = false

            // Read before groupFocusPending is cleared below. A favourites group focused while
            // that flag is set skips the delayed task only once.
            val favoriteFocusTransition =
                fragment.groupFocusPending && EpgFragment.isFavoriteEntity(fragment, group)

            if (fragment.groupFocusPending) {
                fragment.groupFocusPending = false
            }

            // Example: focusing group A and then group B within 400 ms removes A's task, so only
            // B's task runs, 400 ms after B was focused.
            if (!favoriteFocusTransition) {
                fragment.pendingScrollRunnable =
                    GroupTaskRunner(fragment, group, 1)
                fragment.detailsShown = true
                fragment.view?.postDelayed(fragment.pendingScrollRunnable, 400)
            }
            kotlin.Unit
        }

        2 -> {
            val program = arg as ProgramEntry
            fragment.onProgramClicked(program)
            kotlin.Unit
        }

        // The target is acted on only when its playlist matches the session's current playlist. A
        // non-null target is cleared afterwards in either case, so each target is consumed once.
        3 -> {
            val target = arg as NavigationTarget?
            if (target != null) {
                // A missing session manager throws out of invoke, and the target is then not
                // cleared.
                val sessionManager = fragment.sessionManager
                    ?: throw UninitializedPropertyAccessException("sessionManager")
                val currentPlaylistId = sessionManager.getPlaylistId()

                if (target.playlistId == currentPlaylistId) {
                    fragment.navigationTargetId = target.targetId
                    val viewLifecycleOwner = fragment.viewLifecycleOwner
                    val lifecycleCoroutineScope = viewLifecycleOwner.lifecycleScope
                    val ioDispatcher = kotlinx.coroutines.Dispatchers.IO
                    val coroutinePayload =
                        app.ui.NavigationCoroutine(fragment, target, null)
                    // Runs NavigationCoroutine on the IO dispatcher inside the view lifecycle
                    // scope, so the work is cancelled when the fragment's view is destroyed.
                    app.coroutines.CoroutineLauncher.launch(
                        lifecycleCoroutineScope,
                        ioDispatcher,
                        coroutinePayload,
                        2,
                    )
                } else {
                    val tag = "com.albevo.wave_iptv.EpgFragment"
                    val msg = "observeNavigationTarget: " +
                        "La playlist cible (" +
                        target.playlistId +
                        ") ne correspond pas à la playlist active (" +
                        currentPlaylistId +
                        "). Navigation ignorée."
                    android.util.Log.w(tag, msg)
                }

                // The fragment field named headerLayoutManager is read here as a holder whose
                // value is the NavigationViewModel.
                val viewModelDelegate = fragment.headerLayoutManager
                (viewModelDelegate.value as NavigationViewModel).epgTarget.setValue(null)
                android.util.Log.d(
                    "NavigationViewModel",
                    "consumeEpgTarget: Target consommé (mis à null).",
                )
            }
            kotlin.Unit
        }

        4 -> {
            // The playlist id argument is not forwarded; the fragment reloads its session info by
            // itself.
            val playlistId = arg as Long?
            fragment.refreshSessionInfo()
            kotlin.Unit
        }

        5 -> {
            // Kind 5 makes sure the group's favourite channel exists, passing a
            // GroupSelectCallback with mode 0 as the follow-up.
            val group = arg as GroupEntity
            val callback = app.ui.GroupSelectCallback(fragment, group, 0)
            fragment.ensureFavoriteChannel(
                group, true, callback, null, null,
            )
            kotlin.Unit
        }

        6 -> {
            val program = arg as ProgramEntry
            fragment.onProgramClicked(program)
            kotlin.Unit
        }

        7 -> {
            // The map goes from group id to count; both adapters get it when they exist. Key -999
            // holds the favourites count, and only when it is present is the favourites entry
            // checked against shouldShowFavoritesGroup.
            val status = arg as HashMap<Long, Int>
            fragment.channelGroupAdapter?.updateCounts(status)
            fragment.epgGroupAdapter?.updateCounts(status)
            val favCount = status[-999L]
            if (favCount != null) {
                val groupsAdapter = fragment.epgGroupAdapter
                if (groupsAdapter != null) {
                    val current = groupsAdapter.groups
                    val favGroupId = fragment.favoritesGroupId
                    val hasFavorites = current.any { it.id == favGroupId }
                    val shouldHaveFavorites = fragment.shouldShowFavoritesGroup(favCount)

                    // Nothing changes when presence already matches. With a channel group adapter
                    // the groups are reloaded fully; otherwise the EPG group list is rebuilt in
                    // place.
                    if (shouldHaveFavorites != hasFavorites) {
                        if (fragment.channelGroupAdapter != null) {
                            fragment.reloadChannelGroups()
                        } else {
                            val sessionManager: app.session.SessionManager2 =
                                fragment.sessionManager
                                    ?: throw UninitializedPropertyAccessException(
                                        "sessionManager",
                                    )
                            val activePlaylistId = sessionManager.getPlaylistId()
                            // Example: with [Fav, News, Sport], if favourites should be hidden the
                            // list becomes [News, Sport]. If favourites should be shown and the
                            // playlist id is not -1, a freshly built favourites group is put
                            // first.
                            val gp = ArrayList<GroupEntity>()
                            for (g in groupsAdapter.groups) {
                                if (g.id != favGroupId) {
                                    gp.add(g)
                                }
                            }
                            if (shouldHaveFavorites && activePlaylistId != -1L) {
                                groupsAdapter.submitGroups(
                                    listOf(fragment.buildFavoritesGroup(activePlaylistId)) + gp,
                                )
                            } else {
                                groupsAdapter.submitGroups(gp)
                            }
                            // When favourites was the selected group and has just been removed,
                            // EpgTaskRunner mode 3 is posted so that it runs after the new list is
                            // submitted.
                            if (!shouldHaveFavorites && fragment.favoritesGroupSelected) {
                                val runner =
                                    app.ui.EpgTaskRunner(3, fragment)
                                fragment.view?.post(runner)
                            }
                        }
                    }
                }
            }
            kotlin.Unit
        }

        8 -> {
            val group = arg as GroupEntity
            fragment.view?.post(GroupTaskRunner(fragment, group, 2))
            kotlin.Unit
        }

        9 -> {
            val group = arg as GroupEntity
            fragment.view?.removeCallbacks(fragment.pendingScrollRunnable)
            fragment.pendingScrollRunnable = null
            fragment.detailsShown = false

            val favoriteFocusTransition =
                fragment.groupFocusPending && EpgFragment.isFavoriteEntity(fragment, group)

            if (fragment.groupFocusPending) {
                fragment.groupFocusPending = false
            }

            if (!favoriteFocusTransition) {
                fragment.pendingScrollRunnable =
                    GroupTaskRunner(fragment, group, 3)
                fragment.detailsShown = true
                fragment.view?.postDelayed(fragment.pendingScrollRunnable, 400)
            }
            kotlin.Unit
        }

        10 -> {
            val group = arg as GroupEntity
            fragment.view?.post(GroupTaskRunner(fragment, group, 4))
            kotlin.Unit
        }

        11 -> {
            val group = arg as GroupEntity
            fragment.view?.removeCallbacks(fragment.pendingScrollRunnable)
            fragment.pendingScrollRunnable = null
            fragment.detailsShown = false

            val favoriteFocusTransition =
                fragment.groupFocusPending && EpgFragment.isFavoriteEntity(fragment, group)

            if (fragment.groupFocusPending) {
                fragment.groupFocusPending = false
            }

            if (!favoriteFocusTransition) {
                fragment.pendingScrollRunnable =
                    GroupTaskRunner(fragment, group, 5)
                fragment.detailsShown = true
                fragment.view?.postDelayed(fragment.pendingScrollRunnable, 400)
            }
            kotlin.Unit
        }

        // Vrai si la vue focalisée se trouve dans le conteneur EPG ou dans la grille.
        12 -> {
            // A null or hidden view counts as outside. The grid is checked only when the container
            // check fails and the grid exists.
            val focusedView = arg as View?
            var containsFocus = false
            if (focusedView != null && focusedView.isShown) {
                val grid: RecyclerView? = fragment.epgGridView
                val inList = EpgFragment.isViewInside(focusedView, fragment.epgContainer())
                containsFocus = inList || (
                    grid != null && EpgFragment.isViewInside(focusedView, grid)
                )
            }
            containsFocus
        }

        13 -> {
            val program = arg as ProgramEntry
            fragment.onProgramClicked(program)
            kotlin.Unit
        }

        else -> {
            // Any kind not listed, like 2, 6 and 13, is handled as a program click.
            val program = arg as ProgramEntry
            fragment.onProgramClicked(program)
            kotlin.Unit
        }
    }
}
