/*
 * Routes D-pad, Enter and Back presses for many TV screens through one View.OnKeyListener. The
 * integer kind given at construction picks a branch, and that branch casts target to the single
 * type it expects, so a kind paired with the wrong target fails at the cast with
 * ClassCastException. Every branch reacts only to ACTION_DOWN and returns false for other actions.
 * The Boolean result tells Android whether the key was consumed, and returning false lets the
 * framework run its default focus search. Branches move focus, toggle reorder modes held in list
 * fragments, show or hide the keyboard, or forward the key code to navigation methods on the host
 * activity. Some of them post work to run after the current dispatch so that a focus request can
 * reach views that scrolling creates.
 */
package app.customgroups

import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oscar.flix.R
import com.albevo.wave_iptv.AddEditProfileActivity
import com.albevo.wave_iptv.ChannelVisibilityListFragment
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.EditPlaylistActivity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GroupListFragment
import com.albevo.wave_iptv.GroupManagementFragment
import com.albevo.wave_iptv.GroupVisibilityFragment
import com.albevo.wave_iptv.IdFragment
import com.albevo.wave_iptv.M3ULoadingActivity
import com.albevo.wave_iptv.PlaylistGeneralFragment
import com.albevo.wave_iptv.PlaylistSettingsFragment
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.onboarding.slides.IdConnectionFragment
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import app.ui.GroupViewHolder
import app.ui.ChannelGridAdapter
import app.ui.UiTask
import app.ui.ChannelVisibilityHolder
import app.ui.FilmsAdapter
import app.ui.ChannelGroupAdapter
import app.ui.ChannelVisibilityTask
import ui.SortRunnable
import app.ui.BadgeHolder
import app.ui.FieldFocusTask
import app.ui.PagerFocusTask
import app.customgroups.FocusRunnable as ScrollToPositionTask
import app.ui.FavoritesPanelManager
import app.films.ContextHolder

/**
 * Key listener shared by several screens; [kind] selects the behaviour applied to [target].
 */
class FocusKeyListener(
    val target: Any,
    val kind: Int,
) : View.OnKeyListener {

    /** Kind 5: the live guide's group list. */
    constructor(adapter: ChannelGroupAdapter) : this(adapter, 5)

    /**
     * k is the key code and e the event. Most branches dereference e with !!, so a null event
     * throws NullPointerException; kind 2 instead returns false for it. Kinds 10 and 20 also
     * dereference v with !!.
     */
    override fun onKey(v: View?, k: Int, e: KeyEvent?): Boolean {
        // Any kind without its own branch, including values outside 0 to 20, reaches the final
        // else branch, which expects an IdConnectionFragment.
        when (kind) {
            // Custom group management screen: Up sends focus to the action buttons above the list
            // and Down sends it into the content list.
            0 -> {
                val act = target as CustomGroupManagementActivity
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_UP) {
                    val buttons = listOf(act.renameGroupButton, act.deleteGroupButton, act.editPaletteButton)
                    // The first button that is both enabled and focusable wins, checked in the
                    // order rename, delete, palette. If none qualifies, no view gets focus, yet Up
                    // is still consumed, so default focus search does not run.
                    val target = buttons.firstOrNull { it.isEnabled && it.isFocusable }
                    target?.requestFocus()
                    return true
                } else if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    act.contentRecycler.requestFocus()
                    return true
                }
                return false
            }
            // Premium trial screen: Down jumps to the next button only while it is visible.
            // Otherwise false hands the key to default focus search.
            1 -> {
                val act = target as PremiumTrialPresentationActivity
                if (e!!.action == KeyEvent.ACTION_DOWN && k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (act.nextButton.visibility == View.VISIBLE) {
                        act.nextButton.requestFocus()
                        return true
                    }
                }
                return false
            }
            // Redeem-code screen, driven by act.inputActive. While input is active, Center and
            // Enter return false so the input view handles them, and Back is consumed to hide the
            // keyboard. While input is inactive, Center dismisses the redeem input, Enter redeems
            // the code, and Back returns false so it falls through to the activity.
            2 -> {
                val act = target as SubscriptionActivity
                // This branch returns false for a null event instead of throwing.
                if (e == null || e.action != KeyEvent.ACTION_DOWN) return false
                when (k) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        if (act.inputActive) return false
                        act.dismissRedeemInput()
                        return true
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                        if (act.inputActive) return false
                        act.redeemCode()
                        return true
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        if (!act.inputActive) return false
                        act.hideKeyboard()
                        return true
                    }
                    else -> return false
                }
            }
            // Profile editing screen: the keyboard is opened by Center, closed by Enter, and Back
            // closes only a visible keyboard.
            3 -> {
                val fragment = target as AddEditProfileActivity
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                when (k) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        if (v != null) {
                            // Focus is requested first. The task is posted 50 ms later, so it runs
                            // after this key dispatch has finished and not inside it.
                            v.requestFocus()
                            v.postDelayed(androidx.activity.r_2(fragment, v, 25), 50)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                        // Enter returns false after dismissing input, so the focused view still
                        // receives the Enter key.
                        fragment.dismissInput()
                        return false
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        // Back is consumed only while the keyboard is shown. Otherwise it reaches
                        // the activity as a normal back press.
                        if (fragment.keyboardVisible) {
                            fragment.hideKeyboard(v, false)
                            return true
                        }
                        return false
                    }
                    else -> return false
                }
            }
            // Favorites panel: Back hides the panel and is consumed. Every other key passes
            // through.
            4 -> {
                val panelMgr = target as FavoritesPanelManager
                if (e!!.action == KeyEvent.ACTION_DOWN && k == KeyEvent.KEYCODE_BACK) {
                    panelMgr.hidePanel()
                    return true
                }
                return false
            }
            // Live guide group list, built by the secondary constructor. When
            // adapter.channelsFocused is true, Up, Down and Right go to the guide's channel
            // navigation. Otherwise Up and Down move focus one row at a time through
            // recyclerViewChannelGroups.
            5 -> {
                val adapter = target as ChannelGroupAdapter
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                val epg = adapter.epgFragment
                val mode = adapter.channelsFocused
                when (k) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // In channel mode, the result of navigateChannels decides whether the key
                        // is consumed.
                        if (mode) return epg.navigateChannels(k)
                        // Without an adapter the list has no rows, so the key falls through.
                        if (epg.recyclerViewChannelGroups.adapter == null) return false
                        val current = epg.recyclerViewChannelGroups.findFocus()
                        // When no row inside the list has focus but the list itself does, focus
                        // goes to the view at position 0 if it is laid out. The key is consumed
                        // either way.
                        if (current == null) {
                            if (epg.recyclerViewChannelGroups.hasFocus()) {
                                epg.recyclerViewChannelGroups.layoutManager?.findViewByPosition(0)?.requestFocus()
                            }
                            return true
                        }
                        val groupRecycler = epg.recyclerViewChannelGroups
                        val lm = groupRecycler.layoutManager
                        // Only LinearLayoutManager and its subclasses are handled. Any other
                        // layout manager makes the key fall through.
                        val llm = lm as? LinearLayoutManager ?: return false
                        // This is non-null only for the sticky-focus manager, which can scroll
                        // while keeping focus on the current row.
                        val sticky = llm as? StickyFocusLinearLayoutManager
                        val pos = llm.getPosition(current)
                        // A focused view that is no longer bound to an adapter position, for
                        // example during removal, gives NO_POSITION and the key is left alone.
                        if (pos == RecyclerView.NO_POSITION) return false
                        // With no adapter the count is 0, so no Down move is possible.
                        val count = epg.recyclerViewChannelGroups.adapter?.itemCount ?: 0
                        when (k) {
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                // Example: a focused row at position 3 targets row 2. If row 2 is
                                // off-screen, the list scrolls to it first, and the deferred task
                                // then deals with the row.
                                if (pos > 0) {
                                    val target = pos - 1
                                    // Scrolling is needed only when the target row has no laid-out
                                    // view. Rows already on screen skip it.
                                    if (llm.findViewByPosition(target) == null) {
                                        if (sticky != null) {
                                            sticky.scrollToPositionKeepingFocus(epg.recyclerViewChannelGroups, target)
                                        } else {
                                            llm.scrollToPosition(target)
                                        }
                                    }
                                    // Posting to the list delays the task until the queued scroll
                                    // and layout are done, so the view at the target position
                                    // exists when the task runs.
                                    epg.recyclerViewChannelGroups.post(ScrollToPositionTask(llm, target, 0))
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                // Example: with 10 groups and focus on position 9, pos < count - 1
                                // fails, so nothing moves. The key is still consumed below, and
                                // focus stays on the last row.
                                if (pos < count - 1) {
                                    val target = pos + 1
                                    if (llm.findViewByPosition(target) == null) {
                                        if (sticky != null) {
                                            sticky.scrollToPositionKeepingFocus(epg.recyclerViewChannelGroups, target)
                                        } else {
                                            llm.scrollToPosition(target)
                                        }
                                    }
                                    epg.recyclerViewChannelGroups.post(ScrollToPositionTask(llm, target, 1))
                                }
                            }
                            else -> return false
                        }
                        // Up and Down are consumed even at the ends of the list, so default focus
                        // search never moves focus out of it vertically.
                        return true
                    }
                    // Right is acted on only in channel mode, where it is always consumed. In
                    // group mode it falls through to default handling.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { if (mode) { epg.navigateChannels(k); return true }; return false }
                    // Down repeats the Up logic. The nested when picks the direction from k, so in
                    // this block the DPAD_DOWN case applies.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (mode) return epg.navigateChannels(k)
                        if (epg.recyclerViewChannelGroups.adapter == null) return false
                        val current = epg.recyclerViewChannelGroups.findFocus()
                        if (current == null) {
                            if (epg.recyclerViewChannelGroups.hasFocus()) {
                                epg.recyclerViewChannelGroups.layoutManager?.findViewByPosition(0)?.requestFocus()
                            }
                            return true
                        }
                        val groupRecycler = epg.recyclerViewChannelGroups
                        val lm = groupRecycler.layoutManager
                        val llm = lm as? LinearLayoutManager ?: return false
                        val sticky = llm as? StickyFocusLinearLayoutManager
                        val pos = llm.getPosition(current)
                        if (pos == RecyclerView.NO_POSITION) return false
                        val count = epg.recyclerViewChannelGroups.adapter?.itemCount ?: 0
                        when (k) {
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                if (pos > 0) {
                                    val target = pos - 1
                                    if (llm.findViewByPosition(target) == null) {
                                        if (sticky != null) {
                                            sticky.scrollToPositionKeepingFocus(epg.recyclerViewChannelGroups, target)
                                        } else {
                                            llm.scrollToPosition(target)
                                        }
                                    }
                                    // The third argument of the posted task is 0 for an Up move
                                    // and 1 for a Down move.
                                    epg.recyclerViewChannelGroups.post(ScrollToPositionTask(llm, target, 0))
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                if (pos < count - 1) {
                                    val target = pos + 1
                                    if (llm.findViewByPosition(target) == null) {
                                        if (sticky != null) {
                                            sticky.scrollToPositionKeepingFocus(epg.recyclerViewChannelGroups, target)
                                        } else {
                                            llm.scrollToPosition(target)
                                        }
                                    }
                                    epg.recyclerViewChannelGroups.post(ScrollToPositionTask(llm, target, 1))
                                }
                            }
                            else -> return false
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left is always consumed, whether or not the adapter has an onLeftPressed
                        // callback.
                        adapter.onLeftPressed?.invoke()
                        return true
                    }
                    else -> return false
                }
            }
            // Channel visibility row. The list fragment's reorderPosition is NO_POSITION when no
            // row is being moved, and otherwise holds the index of the row being moved.
            6 -> {
                val holder = target as ChannelVisibilityHolder
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                // A null listener makes the key fall through. A listener of another type throws at
                // this cast.
                val frag = holder.adapter.listener as ChannelVisibilityListFragment? ?: return false
                val adapterPos = holder.bindingAdapterPosition
                // The row must still be bound and inside the fragment's channel list. Otherwise
                // the key is ignored.
                if (adapterPos == RecyclerView.NO_POSITION || adapterPos < 0 || adapterPos >= frag.channels.size) return false
                when (k) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // A row moves only if it is the one selected for reordering and is not
                        // last. Example: reorderPosition 2 with 5 channels moves the channel from
                        // 2 to 3. Otherwise Down falls through to normal focus movement.
                        if (frag.reorderPosition == adapterPos && adapterPos < frag.channels.size - 1) {
                            frag.moveChannel(adapterPos, adapterPos + 1)
                            return true
                        }
                        return false
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // The Up move mirrors Down. It stops at index 0, where the key falls
                        // through.
                        if (frag.reorderPosition == adapterPos && adapterPos > 0) {
                            frag.moveChannel(adapterPos, adapterPos - 1)
                            return true
                        }
                        return false
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // During reordering, Left cancels it with stopReordering(true).
                        if (frag.reorderPosition != RecyclerView.NO_POSITION) {
                            frag.stopReordering(true)
                            return true
                        }
                        // Outside reordering, Left focuses the management fragment's default view
                        // and shows the default help. It returns false only when there is no
                        // management fragment.
                        frag.managementFragment?.apply {
                            defaultFocusView?.requestFocus()
                            showHelp(R.string.help_channel_visibility_default)
                        } ?: return false
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right on a row starts reordering that row, which is allowed only with
                        // premium access.
                        val list = frag.channels
                        if (adapterPos !in list.indices) return false
                        if (!frag.hasPremiumAccess()) {
                            // Without premium access, the premium help is shown and activated. The
                            // key is consumed, so focus does not move.
                            frag.managementFragment?.apply { showHelp(R.string.help_channel_visibility_premium); helpView?.isActivated = true }
                            return true
                        }
                        // Right on the row already being reordered changes nothing but is still
                        // consumed.
                        if (frag.reorderPosition != adapterPos) {
                            // A copy of each channel is kept in originalChannels as it stood when
                            // reordering began, and the adapter is told which row to draw as
                            // moving.
                            frag.reorderPosition = adapterPos
                            frag.originalChannels = list.map { it.copy() }
                            frag.channelAdapter.setReorderPosition(adapterPos)
                            frag.managementFragment?.apply {
                                showHelp(R.string.help_channel_visibility_reorder)
                                helpView?.isActivated = true
                            }
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Center and Enter confirm a reorder that is in progress. Outside
                        // reordering they pass through, for example as a click.
                        if (frag.reorderPosition == RecyclerView.NO_POSITION) return false
                        // An empty list just ends reordering with stopReordering(false).
                        if (frag.channels.isEmpty()) {
                            frag.stopReordering(false)
                            return true
                        }
                        val runnable = ChannelVisibilityTask(frag, 7)
                        if (!frag.channels.isEmpty()) {
                            // Otherwise the fragment's executor runs a SortRunnable that receives
                            // the fragment and the ChannelVisibilityTask built just above.
                            frag.executor.execute(SortRunnable(frag, true, runnable, 0))
                        } else {
                            runnable.run()
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        // Back cancels an active reorder the same way Left does. Outside
                        // reordering it passes to the host.
                        if (frag.reorderPosition != RecyclerView.NO_POSITION) {
                            frag.stopReordering(true)
                            return true
                        }
                        return false
                    }
                    else -> return false
                }
            }
            // Channel visibility management screen: Down moves focus into the first channel of the
            // list fragment in channelListContainer. If that container holds anything else, Down
            // falls through.
            7 -> {
                val fragment = target as ChannelVisibilityManagementFragment
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    val child = fragment.getChildFragmentManager().findFragmentById(R.id.channelListContainer)
                    if (child is ChannelVisibilityListFragment) {
                        child.focusFirstChannel()
                        return true
                    }
                    return false
                }
                return false
            }
            // Playlist editing screen, with the same keyboard handling as the profile editor.
            // Center focuses the field and posts a UiTask 50 ms later. Enter closes the keyboard
            // with the flag true and still passes Enter on. Back closes only a visible keyboard.
            8 -> {
                val act = target as EditPlaylistActivity
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                when (k) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        if (v != null) {
                            v.requestFocus()
                            v.postDelayed(UiTask(act, v, 1), 50)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                        act.hideKeyboard(v, true)
                        return false
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        if (act.keyboardVisible) {
                            act.hideKeyboard(v, false)
                            return true
                        }
                        return false
                    }
                    else -> return false
                }
            }
            // Favorites group row. The adapter's favoritesFragment keeps the reorder state:
            // reorderPosition is the row being moved, and orderChanged records that at least one
            // move happened since reordering began.
            9 -> {
                val holder = target as GroupViewHolder
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                val ci = holder.bindingAdapterPosition
                // A row that is no longer bound has no position and is ignored.
                if (ci == RecyclerView.NO_POSITION) return false
                val h = holder.adapter
                val st = h.favoritesFragment
                when (k) {
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // While any row is being reordered, Left and Right are consumed so focus
                        // cannot leave the list. Otherwise they pass through.
                        if (st.reorderPosition == RecyclerView.NO_POSITION) return false
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Example: reorderPosition 1 with 4 channels moves the item from 1 to 2
                        // and flags the order as changed, so Back will save it.
                        if (st.reorderPosition == ci && ci < st.channels.size - 1) {
                            h.moveItem(ci, ci + 1)
                            st.orderChanged = true
                            return true
                        }
                        // While reordering, Down on the last row is consumed, which keeps focus
                        // inside the list.
                        if (st.reorderPosition != RecyclerView.NO_POSITION && ci == st.channels.size - 1) return true
                        return false
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // Center and Enter both toggle reorder mode for this row through the
                        // adapter.
                        h.toggleReorder(ci)
                        return true
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                        h.toggleReorder(ci)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (st.reorderPosition == ci && ci > 0) {
                            h.moveItem(ci, ci - 1)
                            st.orderChanged = true
                            return true
                        }
                        // While reordering, Up on the first row is consumed for the same reason.
                        if (st.reorderPosition != RecyclerView.NO_POSITION && ci == 0) return true
                        return false
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        if (st.reorderPosition != RecyclerView.NO_POSITION) {
                            // Back ends reordering. The order is saved only if something moved.
                            if (st.orderChanged) h.saveOrder()
                            val oldPos = st.reorderPosition
                            st.reorderPosition = RecyclerView.NO_POSITION
                            st.orderChanged = false
                            if (oldPos != RecyclerView.NO_POSITION) {
                                // The previously selected row is rebound so it is drawn with the
                                // cleared reorder state.
                                h.notifyItemChanged(oldPos)
                            }
                            // The group management fragment, if present, is told that reorder mode
                            // is off.
                            st.groupManagementFragment?.setReorderMode(false)
                            return true
                        }
                        return false
                    }
                    else -> return false
                }
            }
            // Film grid cell: the key only counts when v sits directly in a RecyclerView and
            // target's context is a FilmsActivity. Up and Down are forwarded to
            // handleGridNavigation, whose result decides consumption.
            10 -> {
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                // v!! throws if the listener is called without a view.
                val rv = if (v!!.parent is RecyclerView) v.parent as RecyclerView else null
                val act = if ((target as View).context is FilmsActivity) (target as View).context as FilmsActivity else null
                if (rv == null || act == null) return false
                if (k == KeyEvent.KEYCODE_DPAD_UP) {
                    return act.handleGridNavigation(rv, k)
                } else if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return act.handleGridNavigation(rv, k)
                } else {
                    return false
                }
            }
            // Channel grid. The adapter's detailMode decides whether Up, Down and Right go to the
            // detail view or Up and Down go to row navigation.
            11 -> {
                val holder = target as ChannelGridAdapter
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                val mode = holder.detailMode
                val b = holder.activity
                when (k) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right is passed on only in detail mode. In grid mode it falls through.
                        return if (mode) b.navigateDetails(k) else false
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left is always consumed. When a panel controller exists, a runnable
                        // built from it is run through runWithTransition on its host, and a host
                        // that is not a FilmsActivity throws at the cast.
                        val d = holder.panelController
                        d?.let {
                            val runnable = androidx.activity.m_2(it, 27)
                            (it.host as FilmsActivity).runWithTransition(runnable)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Up and Down go to navigateDetails in detail mode and to navigateRows
                        // otherwise. Either method's result decides whether the key is consumed.
                        return if (mode) b.navigateDetails(k) else b.navigateRows(k)
                    }
                    else -> return false
                }
            }
            // Films adapter: Up and Down go to navigateRows when the adapter's context is a
            // FilmsActivity. Everything else passes through.
            12 -> {
                val act = (target as FilmsAdapter).context
                if (act is FilmsActivity && e!!.action == KeyEvent.ACTION_DOWN &&
                    (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN)
                ) {
                    return act.navigateRows(k)
                }
                return false
            }
            // Group list row inside group management. The host GroupListFragment keeps reorderMode
            // and reorderPosition.
            13 -> {
                val holder = target as BadgeHolder
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                val ai = holder.bindingAdapterPosition
                if (ai == RecyclerView.NO_POSITION) return false
                val st = holder.adapter
                // The adapter host must be a GroupListFragment, or the cast throws.
                val fragment = st.host as GroupListFragment
                when (k) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // In reorder mode, the selected row moves up unless it is already first.
                        if (fragment.reorderMode && fragment.reorderPosition == ai && ai > 0) {
                            fragment.moveGroup(ai, ai - 1)
                            return true
                        }
                        // In reorder mode, Up on the top row is consumed so focus stays in the
                        // list.
                        if (fragment.reorderMode && ai == 0) return true
                        // Outside reorder mode, Up on the top row focuses the currently selected
                        // tab in the parent GroupManagementFragment and switches its reorder mode
                        // off. The key is consumed even when the parent is of another type.
                        if (!fragment.reorderMode && ai == 0) {
                            val parent = fragment.getParentFragment()
                            if (parent is GroupManagementFragment) {
                                val mgr = parent
                                val rv = mgr.tabsRecycler
                                if (rv != null && mgr.tabAdapter != null) {
                                    // The selected tab's view is null when it is not laid out, and
                                    // focus then stays where it is.
                                    val v = rv.layoutManager!!.findViewByPosition(mgr.tabAdapter!!.selectedPosition)
                                    v?.requestFocus()
                                }
                                mgr.setReorderMode(false)
                            }
                            return true
                        }
                        return false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Example: with 4 groups, the selected row at index 2 moves to 3. At index
                        // 3, the checks below consume Down without moving anything.
                        if (fragment.reorderMode && fragment.reorderPosition == ai && ai < fragment.groups.size - 1) {
                            fragment.moveGroup(ai, ai + 1)
                            return true
                        }
                        if (fragment.reorderMode && ai == fragment.groups.size - 1) return true
                        // The last row consumes Down in both modes, so focus never leaves the
                        // bottom of the list.
                        if (!fragment.reorderMode && ai == fragment.groups.size - 1) return true
                        return false
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left ends reorder mode with exitReorderMode(true).
                        if (fragment.reorderMode) {
                            fragment.exitReorderMode(true)
                            return true
                        } else {
                            // Outside reorder mode, Left on the first row returns focus to the
                            // selected tab, the same as Up.
                            if (ai == 0) {
                                val parent = fragment.getParentFragment()
                                if (parent is GroupManagementFragment) {
                                    val mgr = parent
                                    val rv = mgr.tabsRecycler
                                    if (rv != null && mgr.tabAdapter != null) {
                                        val v = rv.layoutManager!!.findViewByPosition(mgr.tabAdapter!!.selectedPosition)
                                        v?.requestFocus()
                                    }
                                    mgr.setReorderMode(false)
                                }
                                return true
                            }
                            return false
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right starts reorder mode on this row. While already reordering it falls
                        // through.
                        if (!fragment.reorderMode) {
                            fragment.enterReorderMode(ai)
                            return true
                        }
                        return false
                    }
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        // e needs no !! here because the earlier e!! smart-casts it. A long press
                        // opens the group options.
                        if ((e.flags and KeyEvent.FLAG_LONG_PRESS) != 0) {
                            fragment.showGroupOptions(ai)
                        } else if (e.repeatCount == 0) {
                            if (fragment.reorderMode) {
                                fragment.exitReorderMode(false)
                            } else {
                                fragment.enterReorderMode(ai)
                            }
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        // Back ends an active reorder with exitReorderMode(true). Otherwise it
                        // passes to the host.
                        if (fragment.reorderMode) {
                            fragment.exitReorderMode(true)
                            return true
                        }
                        return false
                    }
                    else -> return false
                }
            }
            // Group management tabs: Down moves focus into the recycler of the child fragment
            // currently shown.
            14 -> {
                val fragment = target as GroupManagementFragment
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    val ef = fragment.currentFragment
                    if (ef != null && ef.view != null) {
                        val rv = fragment.currentFragment!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)
                        // The first child row gets focus when one exists. An empty recycler takes
                        // focus itself.
                        if (rv != null && rv.childCount > 0) {
                            rv.getChildAt(0).requestFocus()
                        } else {
                            // If the child layout has no R.id.recyclerView, the key falls through.
                            rv?.requestFocus() ?: return false
                        }
                        return true
                    }
                    return false
                }
                return false
            }
            // Group visibility screen: Down focuses the list fragment's recycler when that
            // fragment exists and is not busy. It then updates the help with 6 for an empty list
            // or 5 otherwise.
            15 -> {
                val fragment = target as GroupVisibilityFragment
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    val fr = fragment.listFragment
                    if (fr != null && !fr.isBusy()) {
                        val frag = fragment.listFragment!!
                        val rv = frag.recyclerView
                        if (rv != null) {
                            rv.requestFocus()
                            frag.updateHelp(if (frag.items.isEmpty()) 6 else 5)
                        }
                        return true
                    }
                    // Down is consumed even when the list fragment is missing or busy, so focus
                    // stays where it is.
                    return true
                }
                return false
            }
            // Login form: Right switches the password field between masked and plain text.
            16 -> {
                val fragment = target as IdFragment
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // If the field uses PasswordTransformationMethod, removing it shows plain
                    // text. Otherwise the shared masking instance is applied.
                    if (fragment.passwordEditText.transformationMethod is PasswordTransformationMethod) {
                        fragment.passwordEditText.transformationMethod = null
                    } else {
                        fragment.passwordEditText.transformationMethod =
                            PasswordTransformationMethod.getInstance()
                    }
                    // The caret is then set after the last character.
                    fragment.passwordEditText.setSelection(
                        fragment.passwordEditText.length(),
                    )
                    return true
                }
                return false
            }
            // Playlist loading pager: Up is handled by page. Page 0 (QR) falls through. Page 1
            // focuses the password field. Page 2 focuses the URL field. Any other page, or a page
            // whose fragment is null, falls through.
            17 -> {
                val act = target as M3ULoadingActivity
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k != KeyEvent.KEYCODE_DPAD_UP) return false
                val idx = act.viewPager.currentItem
                val handler = act.handler
                if (idx == 0 && act.qrFragment != null) {
                    Log.d("FadeMove", "Focus sur QRConnectionFragment - pas de champ de saisie")
                    return false
                } else if (idx == 1 && act.idFragment != null) {
                    Log.d("FadeMove", "Tentative de focus sur IdFragment (dernier champ)")
                    val idFragment = act.idFragment!!
                    Log.d("IdFragment", "requestFocusForUpNavigation called (targeting editTextPassword)")
                    // The focus task is posted only when the field exists and the fragment is
                    // resumed. Otherwise a warning is logged.
                    if (idFragment.passwordEditText != null && idFragment.isResumed) {
                        idFragment.passwordEditText.post(FieldFocusTask(idFragment, 1))
                    } else {
                        Log.w(
                            "IdFragment",
                            "Could not request focus for Password (UP nav) - EditText null or fragment not resumed. EditText: " +
                                "${idFragment.passwordEditText != null}, Resumed: ${idFragment.isResumed}",
                        )
                    }
                    // PagerFocusTask is posted 100 ms later on the activity's handler whether or
                    // not the field focus task was posted, with argument 0 for page 1.
                    handler.postDelayed(PagerFocusTask(act, 0), 100)
                    return true
                } else if (idx == 2 && act.directUrlFragment != null) {
                    Log.d("FadeMove", "Tentative de focus sur DirectUrlFragment (dernier champ)")
                    val directUrlFragment = act.directUrlFragment!!
                    Log.d("DirectUrlFragment", "requestFocusForUpNavigation called (targeting editTextDirectUrl)")
                    directUrlFragment.focusUrlField()
                    // Page 2 schedules the same delayed PagerFocusTask, with argument 1.
                    handler.postDelayed(PagerFocusTask(act, 1), 100)
                    return true
                }
                return false
            }
            // Clickable group: Center and Enter trigger performClick on target, not on v, and are
            // consumed.
            18 -> {
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
                    (target as ViewGroup).performClick()
                    return true
                }
                return false
            }
            // Settings screen: Right moves focus from the menu into the fragment shown in
            // settings_container. Each fragment type has a preferred view, with findFocusableView
            // as the fallback.
            19 -> {
                val act = target as SettingsActivity
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k != KeyEvent.KEYCODE_DPAD_RIGHT) return false
                // Without the container view the key falls through.
                val container = act.findViewById<FrameLayout>(R.id.settings_container) ?: return false
                val fr = act.supportFragmentManager.findFragmentById(R.id.settings_container)
                // This local target hides the target property for the rest of the branch.
                var target: View? = null
                if (fr != null && fr.view != null) {
                    val v = fr.view!!
                    // For the general playlist page, cardInfos is used only if it exists, is
                    // focusable and is visible. Otherwise the first focusable view found in the
                    // page is used.
                    if (fr is PlaylistGeneralFragment) {
                        target = v.findViewById(R.id.cardInfos)
                        if (target == null || !target.isFocusable || target.getVisibility() != View.VISIBLE) {
                            target = SettingsActivity.findFocusableView(v)
                        }
                    } else if (fr is PlaylistSettingsFragment) {
                        // The playlist settings page prefers headerConnection under the same
                        // conditions.
                        target = v.findViewById(R.id.headerConnection)
                        if (target == null || !target.isFocusable || target.getVisibility() != View.VISIBLE) {
                            target = SettingsActivity.findFocusableView(v)
                        }
                    } else if (fr is GroupManagementFragment) {
                        val rv = v.findViewById<RecyclerView?>(R.id.tabsRecyclerView)
                        target = rv
                        // For group management, a focusable, visible tabs list is used, or its
                        // first child when that child is focusable.
                        if (rv != null && rv.isFocusable && rv.getVisibility() == View.VISIBLE) {
                            if (rv.childCount > 0) {
                                val first = rv.getChildAt(0)
                                if (first != null && first.isFocusable) {
                                    target = first
                                }
                            }
                        } else {
                            // Otherwise the search covers fragmentContainer first and then the
                            // whole fragment view.
                            target = null
                            val fc = v.findViewById<FrameLayout?>(R.id.fragmentContainer)
                            if (fc != null) {
                                target = SettingsActivity.findFocusableView(fc)
                            }
                            if (target == null) {
                                target = SettingsActivity.findFocusableView(v)
                            }
                        }
                    } else {
                        target = SettingsActivity.findFocusableView(v)
                    }
                } else {
                    // When no fragment view is present, the search runs over the container itself.
                    target = SettingsActivity.findFocusableView(container)
                }
                // If a view was found it takes focus and the key is consumed. If none was found
                // the key falls through.
                target?.let {
                    it.requestFocus()
                    return true
                }
                return false
            }
            // Film row holder: this matches the film grid cell branch, but FilmsActivity comes
            // from the holder's adapter context rather than from target.
            20 -> {
                val h = target as ContextHolder
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                val rv = if (v!!.parent is RecyclerView) v.parent as RecyclerView else null
                val act = if (h.adapter.context is FilmsActivity) h.adapter.context as FilmsActivity else null
                if (rv == null || act == null) return false
                if (k == KeyEvent.KEYCODE_DPAD_UP) {
                    return act.handleGridNavigation(rv, k)
                } else if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return act.handleGridNavigation(rv, k)
                } else {
                    return false
                }
            }
            else -> {
                // The fallback branch applies the same Right password toggle as the login form to
                // an IdConnectionFragment, and throws at the cast for any other target.
                val fragment = target as IdConnectionFragment
                if (e!!.action != KeyEvent.ACTION_DOWN) return false
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (fragment.passwordEditText.transformationMethod is PasswordTransformationMethod) {
                        fragment.passwordEditText.transformationMethod = null
                    } else {
                        fragment.passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    fragment.passwordEditText.setSelection(fragment.passwordEditText.length())
                    return true
                }
                return false
            }
        }
    }
}
