/*
 * Saved state that adds a position and a hidden flag to the g1.b_2 superclass data, writing them
 * after that data and reading them back in the same order.
 */
package app.persist;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.q1_2;

public final class ViewSavedState extends g1.b_2 {
    public static final Parcelable.Creator<ViewSavedState> CREATOR = new q1_2(5);
    public int position;
    public boolean hidden;

    public ViewSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        this.position = parcel.readInt();
        // The flag travels as an int: 1 for true, 0 for false, and any non-zero value reads back
        // as true.
        this.hidden = parcel.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.position);
        parcel.writeInt(this.hidden ? 1 : 0);
    }

    public ViewSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
