/*
 * Writes the picked time into the schedule entry it was made for and mirrors it on that entry's
 * button.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.albevo.wave_iptv.PlaylistSettingsFragment;

import java.util.Locale;

/** Time picked for one playlist's schedule entry; the button shows it as HH:mm. */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final PlaylistSettingsFragment fragment;
    public final ScheduleEntry entry;
    public final TextView timeButton;

    public TimeSetListener(PlaylistSettingsFragment fragment, ScheduleEntry entry, TextView timeButton) {
        this.fragment = fragment;
        this.entry = entry;
        this.timeButton = timeButton;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The entry is changed in place; nothing is stored here.
        entry.hour = hourOfDay;
        entry.minute = minute;
        // %02d pads each part to two digits, so 7 and 5 show as 07:05. The picker gives hours 0 to
        // 23, so midnight shows as 00:00.
        timeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
    }
}
