/*
 * Runnable that asks the PagingPresenter held in owner.listener to move focus to a stored
 * position. That listener must be a PagingPresenter, or the cast throws.
 */
package app.ui;

public final class DelayedCallback implements Runnable {
    public final int mode;
    public final EntityList owner;
    public final int position;

    public DelayedCallback(EntityList pagingHost, int position, int mode) {
        this.mode = mode;
        this.owner = pagingHost;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                PagingPresenter pagingPresenter = (PagingPresenter) this.owner.listener;
                // Mode 0 passes the presenter's current focusedPosition as the second argument;
                // every other mode passes -1.
                pagingPresenter.moveFocus(this.position, pagingPresenter.focusedPosition);
                return;
            default:
                ((PagingPresenter) this.owner.listener).moveFocus(this.position, -1);
                return;
        }
    }
}
