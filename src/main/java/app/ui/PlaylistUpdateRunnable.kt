package app.ui

/** A playlist update that a confirm button runs on the click thread before its dialog closes (DispatchClickListener kind 22). */
fun interface PlaylistUpdateRunnable : Runnable
