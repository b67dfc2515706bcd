/*
 * Runnable that refreshes a SearchResultsAdapter. Mode 0 only refreshes. Other modes first count
 * one pending load as finished and clear loading, so the refresh sees the updated state.
 */
package app.ui;

public final class ViewUpdateTask implements Runnable {
    public final int mode;
    public final SearchResultsAdapter target;

    public ViewUpdateTask(SearchResultsAdapter channelActionHandler, int mode) {
        this.mode = mode;
        this.target = channelActionHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.target.refresh();
                return;
            default:
                SearchResultsAdapter channelActionHandler = this.target;
                channelActionHandler.pendingCount--;
                channelActionHandler.loading = false;
                channelActionHandler.refresh();
                return;
        }
    }
}
