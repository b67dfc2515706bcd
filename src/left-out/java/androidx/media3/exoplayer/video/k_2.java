// Library cases taken out of androidx/media3/exoplayer/video/k_2.java: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 81-83 ---
            case 0:
                VideoRendererEventListener.EventDispatcher.j((VideoRendererEventListener.EventDispatcher) target, extra, value);
                return;
// --- moved by javaC: case 3 (search load-more merge). Nothing creates kind 3; it reads SearchResultsAdapter.loadingMore, hasKey, keyOf, requestedKeys, skippedKeys, shouldFetchFilm, shouldFetchSerie and fetchForKey, which the adapter does not have (its paging is maybeLoadMore/setLoadingMore, its detail fetch loadFilm) ---
// --- lines 96-179 of k_2.java as it stood ---
            case 3:
                int i = GlobalSearchActivity.sentinelValue;
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) target;
                // value is the search id. Results from a superseded search are dropped before any
                // state or view is touched.
                if (!globalSearchActivity.isCurrentSearch(value)) {
                    Log.d("GlobalSearchActivity", "loadMoreResults: résultats ignorés (requête périmée id=" + value + ")");
                    return;
                }
                int savedFocusedPosition = -1;
                Object focusedItem = null;
                // Focus is recorded before the list changes so it can be restored afterwards. -1
                // with a null item means nothing in the list had focus.
                View focusedView = globalSearchActivity.resultsRecycler.findFocus();
                if (focusedView != null) {
                    RecyclerView.ViewHolder focusedHolder = globalSearchActivity.resultsRecycler.findContainingViewHolder(focusedView);
                    if (focusedHolder != null) {
                        savedFocusedPosition = focusedHolder.getAdapterPosition();
                        // The item is read only when the position lies inside the current list. A
                        // stale adapter position leaves focusedItem null.
                        if (savedFocusedPosition >= 0 && savedFocusedPosition < globalSearchActivity.resultsAdapter.items.size()) {
                            focusedItem = globalSearchActivity.resultsAdapter.getItem(savedFocusedPosition);
                        }
                        LogMessageBuilder.log(savedFocusedPosition, "loadMoreResults - Focus SAUVEGARDÉ sur position: ", "GlobalSearchActivity");
                    }
                }
                // The in-progress flag and loading footer are cleared before any branch below,
                // including the early return.
                globalSearchActivity.searchInProgress = false;
                globalSearchActivity.resultsAdapter.showLoadingFooter(false);
                List list = (List) extra;
                // A null, empty or short page (fewer than 20 results) appends nothing and sets
                // adapter.hasMore to false.
                if (list == null || list.isEmpty() || list.size() < 20) {
                    globalSearchActivity.hasMorePages = true;
                    globalSearchActivity.resultsAdapter.hasMore = false;
                    return;
                } else {
                    SearchResultsAdapter adapter = globalSearchActivity.resultsAdapter;
                    ArrayList newItems = new ArrayList<>(list);
                    if (list.size() < 20) {
                        hasMore = false;
                    }
                    if (newItems.isEmpty()) {
                        adapter.hasMore = hasMore;
                        adapter.loadingMore = false;
                    } else {
                        ArrayList items = adapter.items;
                        // oldItems is snapshotted before items is cleared and refilled in place,
                        // because the diff must compare the previous contents with the merged
                        // list. For example, 40 existing plus 20 new items gives 60 merged items.
                        ArrayList oldItems = new ArrayList<>(items);
                        ArrayList mergedItems = new ArrayList<>(items);
                        mergedItems.addAll(newItems);
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(oldItems, mergedItems, 0));
                        items.clear();
                        items.addAll(mergedItems);
                        adapter.hasMore = hasMore;
                        adapter.loadingMore = false;
                        // The diff is dispatched only after items and the flags hold their new
                        // values, so rebinding sees the merged list.
                        diffResult.dispatchUpdatesTo(adapter);
                        // Request extra data once for each new film or series that still needs it.
                        for (Object item : newItems) {
                            if (SearchResultsAdapter.hasKey(item)) {
                                String key = SearchResultsAdapter.keyOf(item);
                                HashSet requestedKeys = adapter.requestedKeys;
                                // A key is skipped if it was already requested or is in
                                // skippedKeys. It is added to requestedKeys before fetchForKey, so
                                // a repeat within the same page is not fetched twice.
                                if (!requestedKeys.contains(key) && !adapter.skippedKeys.contains(key) && (item instanceof FilmEntity
                                        && SearchResultsAdapter.shouldFetchFilm((FilmEntity) item)
                                        || item instanceof SerieEntity && SearchResultsAdapter.shouldFetchSerie((SerieEntity) item))) {
                                    requestedKeys.add(key);
                                    adapter.fetchForKey(key);
                                }
                            }
                        }
                    }
                    // Focus is restored 150 ms later, after the update has reached the adapter,
                    // using the saved position and item.
                    globalSearchActivity.resultsRecycler.postDelayed(new o_2(globalSearchActivity, savedFocusedPosition, focusedItem, 10), 150L);
                    return;
                }
