package app.ui;

/**
 * Deferred selection of an item of the {@link EntityList} held by a
 * {@link ResultData}. Kind 0 restores the pending selection, or falls back to
 * a valid position; any other kind reselects the last known index when no
 * seek is pending.
 */
public final class SelectionUpdateTask implements Runnable {

    public final int kind;

    public final PagingPresenter owner;

    public SelectionUpdateTask(PagingPresenter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            EntityList absView = owner.adapter;
            // Nothing is selected while no list is attached.
            if (absView == null) return;
            // A pending seek takes priority. If its index is out of range, nothing is selected and
            // no fallback runs.
            if (owner.pendingSeek != -1) {
                if (owner.pendingSeekIndex != -1 && owner.pendingSeekIndex < absView.items.size()) {
                    owner.selectItem(owner.pendingSeekIndex, owner.pendingSeek);
                }
                return;
            }
            // Prendre la position en attente
            int pendingPosition = owner.pendingIndex;
            if (pendingPosition != -1) {
                // La position est déjà dans la liste
                if (pendingPosition < absView.items.size()) {
                    owner.selectItem(owner.pendingIndex, -1);
                    return;
                }
                // With no loader, or no more pages to come, waiting for the pending index ends
                // here. The last item is selected instead, or 0 for an empty list.
                if (owner.state == null || !owner.state.hasMore) {
                    // Plus rien à attendre : annuler l'attente et sélectionner la fin de la liste
                    owner.awaitingPage = false;
                    owner.pendingIndex = -1;
                    int fallbackIndex = Math.max(0, owner.adapter.items.size() - 1);
                    owner.selectItem(fallbackIndex, -1);
                    return;
                }
            }
            // Fallback: dernière position connue, bornée à la taille de la liste
            int safeFallback = Math.max(0, Math.min(owner.lastKnownIndex, owner.adapter.items.size() - 1));
            owner.selectItem(safeFallback, -1);
            break;
        default:
            // Runs only when no seek is pending; this index is not clamped to the list size.
            if (owner.pendingSeek == -1) {
                owner.selectItem(owner.lastKnownIndex, -1);
            }
            break;
    }
}
}
