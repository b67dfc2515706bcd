/*
 * Position listener that looks up the item at the selected position in the presenter's adapter
 * and, when one exists, passes it to the host activity's openItem.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.FilmsActivity;

public final class ItemClickHandler implements PositionListener {
    public final PagingPresenter owner;

    public ItemClickHandler(PagingPresenter presenter) {
        this.owner = presenter;
    }

    /**
     * The query argument is not kept, so this constructor behaves like the one above.
     */
    public ItemClickHandler(PagingPresenter presenter, PagedListState query) {
        this.owner = presenter;
    }

    @Override
    public void onPositionSelected(int position) {
        PagingPresenter pagingPresenter = this.owner;
        Object item = pagingPresenter.adapter.getItem(position);
        if (item != null) {
            DecelerateInterpolator decelerateInterpolator = FilmsActivity.decelerateInterpolator;
            pagingPresenter.host.activity.openItem(item);
        }
    }
}
