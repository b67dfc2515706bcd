package app.ui

/**
 * The row holder of the player's programme list (ChannelPanel / ProgramListAdapter), under the name
 * the progress update (audio DispatchRunnable kind 11) checks for.
 */
typealias DownloadViewHolder = ProgramListAdapter.ItemHolder
