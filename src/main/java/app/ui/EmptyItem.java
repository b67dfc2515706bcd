package app.ui;

/** An empty content item. Take a look at {@link CountProvider} for
 * further info. */
public final class EmptyItem extends CountProvider {

	@Override
	public final int count() {
		return 0;
	}

	@Override
	public final boolean equals(final Object another) {
		// All instances are equal, so the hash code must be a constant shared by all of them.
		return another instanceof EmptyItem;
	}

	@Override
	public final int hashCode() {
		return 625505653;
	}
    
}
