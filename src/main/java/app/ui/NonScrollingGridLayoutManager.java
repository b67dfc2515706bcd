package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * {@link GridLayoutManager} whose {@code T0()} always returns {@code false}.
 */
public final class NonScrollingGridLayoutManager extends GridLayoutManager {

	/**
     * @param columnCount number of columns in the grid
     */
    public NonScrollingGridLayoutManager(int columnCount) {
        super(columnCount);
    }

    @Override
	public final boolean T0() {
		return false;
	}

}
