// App code taken out of app/ui/DispatchClickListener.kt: it needs classes or members that exist nowhere in the project.
// Kept verbatim, out of the build (see /work/helpers/left-out.txt).
// --- moved by finisher: cases 6 and 21 (nothing creates kinds 6 or 21): 6 is a programme click of a schedule pager (SchedulePagerAdapter, ScheduleItem, DownloadViewHolder.bindingAdapterPosition, VideoPlayerActivity_TV.playReplay) that exists nowhere; the player's programme list (ProgramListAdapter) handles its own clicks. 21 is a keyword-tile click through FocusTileHolder.adapter and KeywordClickHandler.host.controller, which exist nowhere (the search keywords go through keywords.ColorStyle and GlobalSearchCallbacks); app.search.FocusTileHolder's import goes with it ---
import app.search.FocusTileHolder
            6 -> {
                val adapter = this.target as SchedulePagerAdapter
                val viewHolder = this.payload as DownloadViewHolder
                // -1 means the holder is no longer bound to an adapter position, so such clicks
                // are ignored.
                val itemPosition = viewHolder.bindingAdapterPosition

                if (adapter.programClickListener != null && itemPosition != -1) {
                    val clickedItem = adapter.getItem(itemPosition) as ScheduleItem
                    val currentTime = System.currentTimeMillis()
                    val startTime = clickedItem.startMillis
                    val endTime = clickedItem.endMillis

                    // On vérifie si l'heure actuelle se trouve entre le début et la fin
                    clickedItem.isCurrent = (startTime <= currentTime && currentTime < endTime)

                    val selectionListener = adapter.programClickListener as ChannelSelectionListener

                    val playerActivity = selectionListener.activity

                    // Current means start <= now < end. With start 1000 and end 2000, any now from
                    // 1000 to 1999 counts as current.
                    val isCurrentProgram = clickedItem.isCurrent
                    // The program list is hidden whichever branch follows.
                    playerActivity.hideProgramList()
                    val isPastProgram = System.currentTimeMillis() > clickedItem.endMillis

                    if (isCurrentProgram) {
                        val channel = playerActivity.currentChannelEntity
                        if (channel != null) {
                            playerActivity.playLiveChannel(channel)
                        } else {
                            Log.e("VideoPlayerActivity_TV", "ProgramList click (current program): currentChannelEntity est null, impossible de lancer le direct.")
                            b0_2.r(playerActivity, R.string.toast_erreur_chane_active_non, playerActivity, 0)
                        }
                    } else if (isPastProgram) {
                        // Replay is offered only when the current channel's isLive() is true. Any
                        // other past program only shows a toast.
                        if (playerActivity.currentChannelEntity != null && playerActivity.currentChannelEntity!!.isLive()) {
                            playerActivity.playReplay(clickedItem)
                        } else {
                            Toast.makeText(playerActivity, R.string.replay_not_available, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        b0_2.r(playerActivity, R.string.toast_ce_programme_n_est_pas_encore_disponible, playerActivity, 0)
                    }
                }
            }
            21 -> {
                val styleHolder = this.target as FocusTileHolder
                val itemClick = styleHolder.adapter.itemClickListener

                if (itemClick != null) {
                    val clickedContent = this.payload as String
                    val homeAdapter = itemClick as KeywordClickHandler

                    // LE BOOLÉEN PREND VALEUR TRUE ICI
                    homeAdapter.host.controller.onKeywordSelected(clickedContent, true)
                }
            }
