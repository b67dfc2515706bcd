package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * {@link GridLayoutManager} of the search results that plays no predictive item animations.
 */
public final class NonScrollingGridLayoutManager extends GridLayoutManager {

	/**
     * @param columnCount number of columns in the grid
     */
    public NonScrollingGridLayoutManager(int columnCount) {
        super(null, columnCount);
    }

    @Override
	public final boolean supportsPredictiveItemAnimations() {
		return false;
	}

}
