// Moved from src/main/java/app/ui/CheckedChangeListener.java: mode 2 and its imports, material Chip's internal
// checked-change relay to its ChipGroup (CheckableGroup) through obfuscated members (chip.m, chip.l,
// app.checkable.*, app.callbacks.*); nothing in the app creates mode 2.
import app.callbacks.GroupCheckedListener;
import app.checkable.CheckedStateListener;
import app.checkable.ChipCheckGroup;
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
