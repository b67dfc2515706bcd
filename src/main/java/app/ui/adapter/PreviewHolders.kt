/*
 * Three view holders each look up their child views once by id and, in init, give the item view a
 * FocusDispatcher with their own kind number: 1, 2 and 3. The two card holders expose primaryView
 * and secondaryView getters over their title and subtitle, and the group row holds fields under
 * those same names. This lets binding code set text through one pair of property names on all
 * three.
 */
package app.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.customgroups.FocusDispatcher
import com.oscar.flix.R

/** A film or series card of the custom-group content grid. */
class ContentPreviewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val logo: ImageView = view.findViewById(R.id.ivContentPreviewLogo)
    val contentTitle: TextView = view.findViewById(R.id.tvContentPreviewTitle)
    val contentSubtitle: TextView = view.findViewById(R.id.tvContentPreviewSubtitle)
    val contentChannelName: TextView = view.findViewById(R.id.tvContentPreviewChannelName)
    val addChangeIndicator: ImageView = view.findViewById(R.id.ivContentPreviewAdd)
    /**
     * The focus indicator is the channel-name view itself, not a separate view.
     */
    val focusIndicator: View get() = contentChannelName
    val primaryView: TextView get() = contentTitle
    val secondaryView: TextView get() = contentSubtitle

    init {
        // Set in init, so it replaces any focus listener the inflated view had and is in place
        // before the first bind. Kind 1 tells the dispatcher this is a film or series card.
        view.onFocusChangeListener = FocusDispatcher(this, 1)
    }
}

/** A live channel card of the custom-group content grid. */
class ChannelPreviewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val channelLogo: ImageView = view.findViewById(R.id.ivChannelPreviewLogo)
    val channelTitle: TextView = view.findViewById(R.id.tvChannelPreviewTitle)
    val channelSubtitle: TextView = view.findViewById(R.id.tvChannelPreviewSubtitle)
    val channelDescription: TextView = view.findViewById(R.id.tvChannelPreviewDescription)
    val addChangeIndicator: ImageView = view.findViewById(R.id.ivChannelPreviewAdd)
    /**
     * The same getter names as the content card, mapped to this card's title and subtitle.
     */
    val primaryView: TextView get() = channelTitle
    val secondaryView: TextView get() = channelSubtitle

    init {
        // Kind 2 marks a live channel card for the dispatcher.
        view.onFocusChangeListener = FocusDispatcher(this, 2)
    }
}

/** A row of a custom-group section: colour mark, name and item count. */
class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val colorView: View = view.findViewById(R.id.viewCustomGroupColor)
    val primaryView: TextView = view.findViewById(R.id.tvCustomGroupName)
    val secondaryView: TextView = view.findViewById(R.id.tvCustomGroupCount)

    init {
        // Kind 3 marks a group row, so one dispatcher class can tell the three holders apart.
        view.onFocusChangeListener = FocusDispatcher(this, 3)
    }
}
