package app.films

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.EntityList

/** A card of the films grid that reaches its screen through its adapter's context. */
class ContextHolder(view: View, @JvmField val adapter: EntityList) : RecyclerView.ViewHolder(view)
