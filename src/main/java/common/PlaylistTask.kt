package common

import android.content.Context

/** A playlist job's context, for its error toast (androidx.activity.DispatchRunnable kind 22). */
class PlaylistTask(@JvmField val context: Context)
