/*
 * Routes focus changes for many unrelated screens and list rows through one
 * View.OnFocusChangeListener, picking the behaviour from the integer kind given at construction.
 * Each branch casts target to the one type that branch expects, so pairing a kind with a target of
 * another type throws ClassCastException on the first focus change, not at construction. Most
 * branches mirror focus into isSelected on child views or scale the view with a short animation. A
 * few hide the keyboard, dismiss a popup, recompute dropdown state or tidy a URL field when focus
 * leaves.
 */
package app.customgroups

import android.view.View
import app.input.DropdownController
import app.input.DropdownHolder
import app.tags.TagHolder
import app.tiles.FocusTileHolder
import app.ui.BadgeHolder
import app.ui.ChannelHistoryAdapter
import app.ui.ChannelViewHolder3 as ChannelTitleHolder
import app.ui.ChannelVisibilityHolder
import app.ui.FavoriteChannelViewHolder
import app.ui.GroupViewHolder as GroupNameHolder
import app.ui.ProgramGuideRowViewHolder
import app.ui.SearchHolder
import app.ui.TileHolder
import app.ui.adapter.ChannelPreviewHolder
import app.ui.adapter.ContentPreviewHolder
import app.ui.adapter.GroupViewHolder
import com.oscar.flix.R
import com.albevo.wave_iptv.AddEditProfileActivity
import com.albevo.wave_iptv.DirectUrlFragment
import com.albevo.wave_iptv.EditPlaylistActivity
import com.albevo.wave_iptv.SettingsActivity
import com.albevo.wave_iptv.onboarding.slides.IdConnectionFragment
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity

/** Focus-change listener shared by several screens; [kind] selects which [target] it handles. */
internal class FocusDispatcher(
    private val target: Any,
    private val kind: Int
) : View.OnFocusChangeListener {
    /**
     * Every branch ends in return, so exactly one branch runs per call. The current hasFocus value
     * alone decides gained versus lost behaviour, and no branch remembers the previous focus
     * state.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            // Only gaining focus toggles the redeem input; losing focus leaves it as it is, so
            // each new focus flips it again.
            0 -> {
                val activity = target as SubscriptionActivity
                if (hasFocus) {
                    activity.toggleRedeemInput()
                }
                return
            }
            1 -> {
                val holder = target as ContentPreviewHolder
                // GONE rather than INVISIBLE, so the indicator takes no layout space while
                // unfocused.
                holder.focusIndicator.visibility = if (hasFocus) View.VISIBLE else View.GONE
                holder.primaryView.isSelected = hasFocus
                holder.secondaryView.isSelected = hasFocus
                return
            }
            2 -> {
                val holder2 = target as ChannelPreviewHolder
                holder2.primaryView.isSelected = hasFocus
                holder2.secondaryView.isSelected = hasFocus
                return
            }
            3 -> {
                val holder3 = target as GroupViewHolder
                holder3.primaryView.isSelected = hasFocus
                holder3.secondaryView.isSelected = hasFocus
                return
            }
            4 -> {
                val activity2 = target as AddEditProfileActivity
                // The keyboard is hidden only on focus loss, so it can stay up while the field is
                // being edited.
                if (!hasFocus) {
                    activity2.hideKeyboard(view, false)
                }
                return
            }
            5 -> {
                // Scales up by 10% over 150 ms on focus and returns to exactly 1.0 on loss, so
                // repeated focus changes never build up scale.
                if (hasFocus) {
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
                val holder4 = target as TileHolder
                holder4.primaryView.isSelected = hasFocus
                holder4.secondaryView.isSelected = hasFocus
                return
            }
            6 -> {
                val adapter = target as ChannelHistoryAdapter
                // Only losing focus dismisses the popup; gaining focus does nothing here.
                if (!hasFocus) {
                    adapter.dismissPopup()
                    return
                }
                return
            }
            7 -> {
                val button = (target as ChannelVisibilityHolder).nameView
                if (hasFocus) {
                    button.isSelected = true
                    return
                } else {
                    button.isSelected = false
                    return
                }
            }
            8 -> {
                val fragment = target as DirectUrlFragment
                fragment.getString(R.string.text_unknown_id)
                try {
                    view.resources.getResourceEntryName(view.id)
                    return
                } catch (_: Exception) {
                    return
                }
            }
            9 -> {
                val activity3 = target as EditPlaylistActivity
                if (!hasFocus) {
                    activity3.hideKeyboard(view, false)
                }
                return
            }
            10 -> {
                val holder5 = target as ChannelTitleHolder
                // The title turns holo blue light and the whole row grows by 5% on focus. The else
                // branch undoes both, so the two branches must be changed together.
                if (hasFocus) {
                    holder5.titleView.setTextColor(holder5.itemView.context.resources.getColor(android.R.color.holo_blue_light))
                    holder5.itemView.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    holder5.titleView.isSelected = true
                    return
                } else {
                    holder5.titleView.setTextColor(holder5.itemView.context.resources.getColor(android.R.color.white))
                    holder5.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    holder5.titleView.isSelected = false
                    return
                }
            }
            11 -> {
                (target as GroupNameHolder).nameView.isSelected = hasFocus
                return
            }
            12 -> {
                val holder6 = target as FavoriteChannelViewHolder
                if (hasFocus) {
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
                holder6.channelName.isSelected = hasFocus
                holder6.programTitle.isSelected = hasFocus
                return
            }
            13 -> {
                (target as BadgeHolder).badgeView.isSelected = hasFocus
                return
            }
            14 -> {
                // While selectionLocked is true the view's selected state is left untouched, so a
                // locked selection survives focus moving away.
                if (!(target as SearchHolder).selectionLocked) {
                    view.isSelected = hasFocus
                    return
                }
                return
            }
            15 -> {
                val holder7 = target as ProgramGuideRowViewHolder
                // An expanded row never shows its channel name as selected, even while focused.
                holder7.channelName.isSelected = hasFocus && !holder7.expanded
                return
            }
            16 -> {
                val activity4 = target as SettingsActivity
                // Gaining focus restores the menu selection; focus loss is ignored.
                if (hasFocus) {
                    activity4.restoreMenuSelection()
                }
                return
            }
            17 -> {
                val holder8 = target as FocusTileHolder
                // One scale value serves both directions: 1.1 when focused and 1.0 otherwise, over
                // 200 ms.
                val focusScale = if (hasFocus) 1.1f else 1.0f
                view.animate().scaleX(focusScale).scaleY(focusScale).setDuration(200).start()
                val colorStyle = holder8.colorStyle
                val textView = holder8.titleView
                if (hasFocus) {
                    // Elevation rises from 4 to 8 with focus, and the title switches to the accent
                    // colour. Both colours are read through the context held by colorStyle, not
                    // through the view.
                    view.setElevation(8.0f)
                    textView.setTextColor(colorStyle.context.resources.getColor(R.color.colorAccent))
                    return
                } else {
                    view.setElevation(4.0f)
                    textView.setTextColor(colorStyle.context.resources.getColor(R.color.text_primary))
                    return
                }
            }
            18 -> {
                (target as TagHolder).tagView.isSelected = hasFocus
                return
            }
            19 -> {
                val controller = target as DropdownController
                // hasFocus is not consulted here. The controller recomputes its state from scratch
                // and applies it on both focus gain and focus loss.
                controller.applyState(controller.computeState())
                return
            }
            20 -> {
                val holder9 = target as DropdownHolder
                // focused is stored before refresh, so refresh sees the new value. On loss, the
                // holder is deactivated and stateDirty is cleared only after that refresh has run.
                holder9.focused = hasFocus
                holder9.refresh()
                if (!hasFocus) {
                    holder9.setActive(false)
                    holder9.stateDirty = false
                    return
                }
                return
            }
            else -> {
                // Any kind outside 0 to 20 lands here and expects an IdConnectionFragment.
                val fragment2 = target as IdConnectionFragment
                if (!hasFocus) {
                    val trimmed = fragment2.urlInput.text.toString().trim { it <= ' ' }
                    if (trimmed.isNotEmpty() && !trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                        fragment2.urlInput.setText("http://$trimmed")
                        return
                    }
                    return
                }
                return
            }
        }
    }
}
