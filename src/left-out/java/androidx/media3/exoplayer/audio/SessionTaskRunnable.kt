// Library cases taken out of androidx/media3/exoplayer/audio/SessionTaskRunnable.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 55-62 ---
            0 -> {
                AudioRendererEventListener.EventDispatcher.e(target as AudioRendererEventListener.EventDispatcher, requestId)
            }
            
            1 -> {
                PreloadMediaSource.e(target as PreloadMediaSource, requestId)
            }
            
// --- moved by finisher: case 3 (nothing creates kind 3): focus restore through app.ui.GridChannelAdapter, an adapter that exists nowhere ---
import app.ui.GridChannelAdapter
            3 -> {
                val adapter = target as GridChannelAdapter
                val programId = requestId

                val recyclerView = adapter.recycler
                var viewHolder: RecyclerView.ViewHolder? = null
                if (recyclerView != null) {
                    viewHolder = recyclerView.findViewHolderForItemId(programId)
                }

                // Focus is restored only when a holder is found for programId. Otherwise the miss
                // is only logged.
                if (viewHolder != null) {
                    Log.d("GridChannelAdapter", "updateProgram - Restoring focus to Item ID: $programId")
                    viewHolder.itemView.requestFocus()
                } else {
                    Log.d("GridChannelAdapter", "updateProgram - Could not find ViewHolder for Item ID: $programId after update")
                }
            }
// --- moved by finisher: else case (callers create kinds 5, 6, 7, 9 only): fills a user-playlist table and clears a session table through userPlaylistDao()/sessionDao(), DAOs whose tables no SQL of the first commit names ---
            else -> {
                val db = target as AppDatabase
                val userId = requestId

                try {
                    // If the lookup fails, no inserts are made. Each insert failure is ignored so
                    // the remaining playlists are still inserted.
                    val allPlaylists = db.playlistDao().getPlaylistsByUserOwner(userId)
                    for (playlist in allPlaylists) {
                        try {
                            db.userPlaylistDao().insert(userId, playlist.playlistId)
                        } catch (e: Exception) { }
                    }
                } catch (e: Exception) { }
                
                // Runs even when the lookup or the inserts failed.
                db.sessionDao().clearForUser(userId)
            }
