/*
 * Sends a checked-state change to one of three targets, chosen by mode. Mode 0 toggles a channel's
 * visibility in the fragment, at the holder's adapter position. Mode 1 stores the flag on a
 * schedule entry. Any other mode switches an EditText between two input types.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.EditText;


import com.google.android.material.chip.Chip;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;

import kotlin.ranges.RangesKt;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public CheckedChangeListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.mode) {
            case 0:
                ChannelVisibilityHolder holder = (ChannelVisibilityHolder) this.target;
                ChannelVisibilityListFragment frag = (ChannelVisibilityListFragment) holder.adapter.fragment;
                // When the holder's adapter has no fragment, the change is ignored.
                if (frag != null) {
                    frag.toggleChannelVisibility(holder.getBindingAdapterPosition(), isChecked);
                }
                break;
            case 1:
                ScheduleEntry entry = (ScheduleEntry) this.target;
                entry.enabled = isChecked;
                break;
            default:
                EditText et = (EditText) this.target;
                // The caret end is read before the input type changes and restored afterwards. It
                // is clamped to at least 0 because getSelectionEnd returns -1 when there is no
                // selection, and to at most the text length.
                int currentSelectionEnd = RangesKt.coerceAtLeast(et.getSelectionEnd(), 0);
                et.setInputType(isChecked ? 145 : 129);
                CharSequence text = et.getText();
                int textLength = text != null ? text.length() : 0;
                et.setSelection(RangesKt.coerceAtMost(currentSelectionEnd, textLength));
                break;
        }
    }
}
