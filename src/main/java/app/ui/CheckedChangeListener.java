package app.ui;

import android.widget.CompoundButton;
import android.widget.EditText;

import app.callbacks.GroupCheckedListener;
import app.checkable.CheckedStateListener;
import app.checkable.ChipCheckGroup;

import com.google.android.material.chip.Chip;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;

import kotlin.ranges.RangesKt;

/**
 * One listener type serving four targets chosen by mode: a visibility row, a schedule entry, a
 * chip and a text field.
 */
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
                if (frag != null) {
                    // The position is read when the change happens, not captured at bind time.
                    frag.toggleChannelVisibility(holder.getBindingAdapterPosition(), isChecked);
                }
                break;
            case 1:
                ScheduleEntry entry = (ScheduleEntry) this.target;
                entry.enabled = isChecked;
                break;
            case 2:
                Chip chip = (Chip) this.target;
                CheckedStateListener stateListener = chip.m;
                if (stateListener != null) {
                    GroupCheckedListener groupListener = (GroupCheckedListener) stateListener;
                    ChipCheckGroup chipGroup = (ChipCheckGroup) groupListener.target;
                    boolean changeChecked;
                    // The group is notified only when check or uncheck reports a change.
                    if (isChecked) {
                        changeChecked = chipGroup.check(chip);
                    } else {
                        changeChecked = chipGroup.uncheck(chip, chipGroup.keepSelection);
                    }
                    if (changeChecked) {
                        chipGroup.notifyChanged();
                    }
                }
                // The chip's own listener gets the event whether or not a group listener exists.
                CompoundButton.OnCheckedChangeListener listener = chip.l;
                if (listener != null) {
                    listener.onCheckedChanged(button, isChecked);
                }
                break;
            default:
                EditText et = (EditText) this.target;
                // Changing the input type can move the cursor, so the end is saved first. A
                // negative value becomes 0.
                int currentSelectionEnd = RangesKt.coerceAtLeast(et.getSelectionEnd(), 0);
                // 145 is visible-password text and 129 is hidden-password text.
                et.setInputType(isChecked ? 145 : 129);
                CharSequence text = et.getText();
                int textLength = text != null ? text.length() : 0;
                // Clamped to the text length; for example, a saved end of 8 with 5 characters
                // gives 5.
                et.setSelection(RangesKt.coerceAtMost(currentSelectionEnd, textLength));
                break;
        }
    }
}
