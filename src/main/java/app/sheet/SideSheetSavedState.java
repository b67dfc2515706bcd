/*
 * Saved state that appends one int, state, after the g1.b_2 superclass data and reads it back in
 * that order.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import androidx.recyclerview.widget.q1_2;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends g1.b_2 {
    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new q1_2(6);
    public final int state;

    public SideSheetSavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        this.state = parcel.readInt();
    }

    public SideSheetSavedState(AbsSavedState abstractState, SideSheetBehavior behavior) {
        super(abstractState);
        // Copies the behavior's k once, so later changes on the behavior do not reach this object.
        this.state = behavior.k;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
    }
}
