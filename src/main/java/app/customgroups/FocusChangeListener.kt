/*
 * Reacts to focus changes across TV lists, buttons and cards. One listener class handles them all:
 * kind picks the branch and the two untyped payloads are cast inside it. The navigator branches
 * (kinds 1 and 5) mark the focused row selected, bring it into view and debounce the row's action.
 * They keep a single pending runnable on the adapter's handler and cancel it whenever focus moves
 * or leaves. Other branches recolor tints or card backgrounds, reset help text, set fragment state
 * or show program details.
 */
package app.customgroups

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.o_2
import androidx.core.content.ContextCompat
import app.listeners.TaggedDispatcher
import app.ui.ChannelNavigatorAdapter
import app.ui.ChannelViewHolder
import app.ui.DialogChoiceAdapter
import app.ui.EpgAdapter
import app.ui.GroupCardHolder
import app.ui.GroupNavigatorAdapter
import app.ui.GroupViewHolder2
import app.ui.MiniEpgViewHolder
import app.ui.SelectionListAdapter
import app.ui.TabViewHolder
import app.ui.adapter.MixedItemAdapter
import app.util.ItemViewHolder
import app.util.Option as OptionItem
import com.google.firebase.firestore.local.t_2
import com.oscar.flix.R
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.ChannelVisibilityManagementFragment
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.EPGGuideActivity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.GroupVisibilityListFragment
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

/**
 * Any kind outside 0..8 falls to the option-item branch, so an unexpected kind fails when payload1
 * is cast to ItemViewHolder.
 */
class FocusChangeListener(val payload1: Any?, val payload2: Any?, val kind: Int) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {

            0 -> {
                val activity = payload1 as CustomGroupManagementActivity
                // Only focus loss does anything here: the TextView passed as payload2 loses its
                // highlight.
                if (!hasFocus) {
                    activity.setFieldHighlighted(payload2 as TextView, false)
                }
            }

            1 -> {
                val channelNavigatorAdapter = payload1 as ChannelNavigatorAdapter
                val channelViewHolder = payload2 as ChannelViewHolder
                // Runs on both focus gain and loss, so the row's look always follows whether it is
                // the adapter's selected position.
                channelViewHolder.setSelectedState(channelViewHolder.bindingAdapterPosition == channelNavigatorAdapter.selectedPosition)
                val textView = channelViewHolder.nameView
                val handler = channelNavigatorAdapter.handler
                if (hasFocus) {
                    if (channelNavigatorAdapter.hostActivity != null) {
                        val bindingAdapterPosition = channelViewHolder.bindingAdapterPosition
                        // -1 is RecyclerView.NO_POSITION, for example for a holder being removed.
                        // Such a row gets no selection, task or centering.
                        if (bindingAdapterPosition != -1) {
                            channelNavigatorAdapter.setSelectedPosition(bindingAdapterPosition)
                            // A null channel at this position still selects and focuses the row,
                            // but no task is scheduled.
                            val chaineTVEntity = channelNavigatorAdapter.getChannelAt(bindingAdapterPosition) as ChaineTVEntity?
                            if (chaineTVEntity != null) {
                                // Only one pending task exists at a time: the old one is cancelled
                                // before the new one is stored. Example: moving through rows 3, 4
                                // and 5 in under 500 ms leaves only row 5's task to run.
                                val runnable = channelNavigatorAdapter.pendingScroll
                                if (runnable != null) {
                                    handler.removeCallbacks(runnable)
                                    channelNavigatorAdapter.pendingScroll = null
                                }
                                // Switch channel only after focus has rested on it for a moment
                                val pendingTask = o_2(channelNavigatorAdapter, chaineTVEntity, bindingAdapterPosition, 4)
                                channelNavigatorAdapter.pendingScroll = pendingTask
                                handler.postDelayed(pendingTask, 500L)
                            }
                            textView.isSelected = true
                            channelNavigatorAdapter.focusItem(channelViewHolder)
                        }
                    }
                } else {
                    // Losing focus also cancels the pending task, so a row that focus only passes
                    // through never triggers its action.
                    textView.isSelected = false
                    val runnable = channelNavigatorAdapter.pendingScroll
                    if (runnable != null) {
                        handler.removeCallbacks(runnable)
                        channelNavigatorAdapter.pendingScroll = null
                    }
                }
            }

            2 -> {
                val selectionListAdapter = payload1 as SelectionListAdapter
                // Only focus gain matters. A null listener skips the update, and a listener of
                // another type makes the cast throw.
                if (hasFocus) {
                    val channelVisibilityManagementFragment = selectionListAdapter.listener as ChannelVisibilityManagementFragment?
                    if (channelVisibilityManagementFragment != null) {
                        (payload2 as TabViewHolder).bindingAdapterPosition
                        channelVisibilityManagementFragment.setHelpText(R.string.help_channel_visibility_default)
                    }
                }
            }

            3 -> {
                val activity = payload1 as FilmsActivity
                val imageButton = payload2 as ImageButton
                if (hasFocus) {
                    // Accent tint on focus, white otherwise. Kind 4 does the same for an
                    // ImageView.
                    imageButton.imageTintList = ContextCompat.getColorStateList(activity, R.color.accent_color)
                } else {
                    imageButton.imageTintList = ContextCompat.getColorStateList(activity, android.R.color.white)
                }
            }

            4 -> {
                val activity = payload1 as FilmsActivity
                val imageView = payload2 as ImageView
                if (hasFocus) {
                    imageView.imageTintList = ContextCompat.getColorStateList(activity, R.color.accent_color)
                } else {
                    imageView.imageTintList = ContextCompat.getColorStateList(activity, android.R.color.white)
                }
            }

            5 -> {
                val groupNavigatorAdapter = payload1 as GroupNavigatorAdapter
                val groupViewHolder2 = payload2 as GroupViewHolder2
                // Mirrors kind 1 for groups: the selection look is refreshed on every change, and
                // opening the group is debounced by 500 ms through pendingRunnable.
                groupViewHolder2.updateSelectionState(groupViewHolder2.bindingAdapterPosition == groupNavigatorAdapter.selectedPosition)
                val labelText = groupViewHolder2.labelText
                val handler = groupNavigatorAdapter.handler
                if (hasFocus) {
                    if (groupNavigatorAdapter.tvPlayerActivity != null) {
                        val bindingAdapterPosition = groupViewHolder2.bindingAdapterPosition
                        if (bindingAdapterPosition != -1) {
                            groupNavigatorAdapter.setSelectedPosition(bindingAdapterPosition)
                            val groupEntity = groupNavigatorAdapter.currentList[bindingAdapterPosition] as GroupEntity
                            // The custom name wins whenever it is non-null; otherwise the original
                            // name is used.
                            val name = if (groupEntity.customName != null) groupEntity.customName else groupEntity.originalName
                            val runnable = groupNavigatorAdapter.pendingRunnable
                            if (runnable != null) {
                                handler.removeCallbacks(runnable)
                                groupNavigatorAdapter.pendingRunnable = null
                            }
                            // Open the group only after focus has rested on it for a moment
                            val pendingTask = t_2(groupNavigatorAdapter, groupEntity, name, bindingAdapterPosition, 4)
                            groupNavigatorAdapter.pendingRunnable = pendingTask
                            handler.postDelayed(pendingTask, 500L)
                            labelText.isSelected = true
                            groupNavigatorAdapter.centerHolder(groupViewHolder2)
                        }
                    }
                } else {
                    labelText.isSelected = false
                    val runnable = groupNavigatorAdapter.pendingRunnable
                    if (runnable != null) {
                        handler.removeCallbacks(runnable)
                        groupNavigatorAdapter.pendingRunnable = null
                    }
                }
            }

            6 -> {
                val mixedItemAdapter = payload1 as MixedItemAdapter
                // A focused card gets the focus background and elevation 6. An unfocused card gets
                // the card background and elevation 2.
                val color = ContextCompat.getColor(view.context, if (hasFocus) R.color.Settings_focus_background else R.color.Settings_card_background)
                val groupCardHolder = payload2 as GroupCardHolder
                groupCardHolder.cardView.setCardBackgroundColor(color)
                groupCardHolder.cardView.cardElevation = if (hasFocus) 6.0f else 2.0f
                // The adapter's source is cast even on focus loss, where it is not used, so it
                // must always be a GroupVisibilityListFragment.
                val groupVisibilityListFragment = mixedItemAdapter.source as GroupVisibilityListFragment
                if (hasFocus) {
                    groupVisibilityListFragment.setFragmentState(4)
                }
            }

            7 -> {
                val epgAdapter = payload1 as EpgAdapter
                val miniEpgViewHolder = payload2 as MiniEpgViewHolder
                // Unlike kinds 1 and 5, focus loss neither cancels anything nor clears countView.
                // countView is cleared only when a focused holder has no position.
                miniEpgViewHolder.updateSelectionState(miniEpgViewHolder.bindingAdapterPosition == epgAdapter.selectedPosition)
                if (hasFocus) {
                    val videoPlayerActivityTV = epgAdapter.tvPlayerActivity
                    if (videoPlayerActivityTV != null) {
                        val bindingAdapterPosition = miniEpgViewHolder.bindingAdapterPosition
                        val countView = miniEpgViewHolder.countView
                        if (bindingAdapterPosition != -1) {
                            epgAdapter.setSelectedPosition(bindingAdapterPosition)
                            epgAdapter.getItemAt(bindingAdapterPosition) as EPGEntity?
                            val playerEpgAdapter = videoPlayerActivityTV.epgAdapter
                            if (playerEpgAdapter != null) {
                                // Copies the focused position into the player activity's own
                                // epgAdapter, when it has one.
                                playerEpgAdapter.focusPosition = bindingAdapterPosition
                            }
                            countView.isSelected = true
                            epgAdapter.focusItem(miniEpgViewHolder)
                        } else {
                            countView.isSelected = false
                        }
                    }
                }
            }

            8 -> {
                val dialogChoiceAdapter = payload1 as DialogChoiceAdapter
                // On every focus gain, the dispatcher and its delegate are cast, and the program
                // passed as payload2 is shown in the guide.
                if (hasFocus) {
                    ((dialogChoiceAdapter.dispatcher as TaggedDispatcher).delegate as EPGGuideActivity)
                        .showProgramInfo(payload2 as EPGEntity)
                }
            }

            else -> {
                val itemViewHolder = payload1 as ItemViewHolder
                val optionItem = payload2 as OptionItem
                // Focus always marks the row selected. On focus loss the row keeps its selected
                // look if its option is the selected one.
                if (hasFocus) {
                    itemViewHolder.itemView.isSelected = true
                } else if (!optionItem.isSelected) {
                    itemViewHolder.itemView.isSelected = false
                }
            }
        }
    }
}
