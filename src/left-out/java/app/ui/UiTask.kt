// App code taken out of app/ui/UiTask.kt: it needs classes or members that exist nowhere in the project.
// Kept verbatim, out of the build (see /work/helpers/left-out.txt).
// --- moved by finisher: cases 27, 28 and else (callers create kinds 0, 1, 9, 12-18, 20, 21, 24, 25 only): 27 reads SearchResultsAdapter.findPosition/refreshSelection, which the adapter does not have (its film load redraws through refresh()); 28 and else work on app.ui.GridChannelAdapter, which exists nowhere ---
            27 -> {
                val adapter = target as SearchResultsAdapter
                val name = payload as String
                val pos = adapter.findPosition(name)
                adapter.notifyItemChanged(pos)
                adapter.refreshSelection()
            }
            28 -> {
                payload as GridChannelAdapter
                (target as DiffUtil.DiffResult).dispatchUpdatesTo(payload)
            }
            else -> {
                val frag = target as GridChannelAdapter
                // oldId must be non-null whenever items is non-empty, since the loop dereferences
                // it with !!.
                val oldId = payload as Long?
                var oldPosition = 0
                var found = false
                // oldPosition counts items up to the first one whose id matches. If there is no
                // match it becomes -1 and focus is left alone.
                for (channel in frag.items) {
                    val idVal = frag.getItemId(frag.items.indexOf(channel))
                    if (idVal == oldId!!) {
                        found = true
                        break
                    }
                    oldPosition++
                }
                if (!found) {
                    oldPosition = -1
                }

                if (oldPosition >= 0) {
                    val vh = frag.recyclerView?.findViewHolderForAdapterPosition(oldPosition)
                    if (vh != null) {
                        Log.d("GridChannelAdapter", "updateData - Restauration du focus sur la position: $oldPosition, Item ID: $oldId")
                        vh.itemView.requestFocus()
                    } else {
                        Log.d("GridChannelAdapter", "updateData - ViewHolder non trouvé pour la position $oldPosition après mise à jour.")
                    }
                } else {
                    Log.d("GridChannelAdapter", "updateData - Impossible de trouver la nouvelle position pour l'Item ID: $oldId")
                }
            }
