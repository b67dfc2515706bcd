package common

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose current item shows a progress bar; p_2 kind 14 rebinds that item every 30 s with the
 * "PROGRESS_CHANGED" payload on [handler].
 */
abstract class ProgressItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Position of the item airing or playing now, or -1. */
    abstract fun findCurrentPosition(): Int
}
