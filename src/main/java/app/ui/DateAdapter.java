/*
 * Shows a list of dates for the TV player, naming today, yesterday and tomorrow through string
 * resources and every other day as a short weekday name plus its day number. One date is marked as
 * selected. The dates themselves come from the ListAdapter's AsyncListDiffer, and setSelectedDate
 * refreshes only the rows of the old and the new selection. A click on a row passes that row's
 * date to the activity through a MultiClickListener with kind 9.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.customgroups.MultiClickListener;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

public final class DateAdapter extends ListAdapter {
    /**
     * A single static diff callback serves every instance of this adapter.
     */
    public static final ItemDiffCallback DIFF_CALLBACK = new ItemDiffCallback(2);
    public final VideoPlayerActivity_TV activity;
    public final LayoutInflater inflater;

    /**
     * Read at bind time to set each row's selected state, so changing it has no visible effect
     * until the affected rows are rebound.
     */
    public LocalDate selectedDate;

    public DateAdapter(VideoPlayerActivity_TV context, LocalDate selectedDate, VideoPlayerActivity_TV activity) {
        super(DIFF_CALLBACK);
        DateTimeFormatter.ofPattern("EEE dd", Locale.getDefault());
        this.inflater = LayoutInflater.from(context);
        this.selectedDate = selectedDate;
        this.activity = activity;
    }

    /**
     * Scans the differ's current list with equals and returns the first match. A null date or a
     * date not in the list gives -1, so callers must check for that before using the index; for a
     * list of the 3rd and the 4th, the 4th gives 1.
     */
    /** The dates shown, as the key handler reads them. */
    public final Model model = new Model();

    public final class Model {
        public final List<LocalDate> dates = new java.util.AbstractList<LocalDate>() {
            @Override
            public LocalDate get(int index) {
                return (LocalDate) getCurrentList().get(index);
            }

            @Override
            public int size() {
                return getCurrentList().size();
            }
        };
    }

    /** The key handler's name for {@link #indexOfDate(LocalDate)}. */
    public final int indexOf(LocalDate localDate) {
        return indexOfDate(localDate);
    }

    public final int indexOfDate(LocalDate localDate) {
        if (localDate == null) {
            return -1;
        }
        List list = getCurrentList();
        for (int i = 0; i < list.size(); i++) {
            if (localDate.equals(list.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebinds only two rows, the one holding the previous date and the one holding the new date,
     * and skips any date that is not in the list (index -1). Passing the date that is already
     * selected notifies that one row twice.
     */
    public final void setSelectedDate(LocalDate localDate) {
        LocalDate previousDate = this.selectedDate;
        this.selectedDate = localDate;
        List differ = getCurrentList();
        int previousIndex = differ.indexOf(previousDate);
        int newIndex = differ.indexOf(localDate);
        if (previousIndex != -1) {
            notifyItemChanged(previousIndex);
        }
        if (newIndex != -1) {
            notifyItemChanged(newIndex);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int i) {
        DayViewHolder dayHolder = (DayViewHolder) baseViewHolder;
        LocalDate dateAtPosition = (LocalDate) getItem(i);
        LocalDate currentlySelected = this.selectedDate;
        dayHolder.getClass();
        LocalDate today = LocalDate.now();
        Context context = dayHolder.context;
        // If today is the 10th, the 9th shows the yesterday string and the 11th shows the tomorrow
        // string. The 12th shows the short weekday name in the default locale followed by " 12".
        String displayText = dateAtPosition.equals(today) ? context.getString(R.string.today) :
                dateAtPosition.equals(today.minusDays(1)) ? context.getString(R.string.yesterday) :
                        dateAtPosition.equals(today.plusDays(1)) ? context.getString(R.string.tomorrow) :
                                dateAtPosition.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()) + " " + dateAtPosition.getDayOfMonth();

        TextView dayText = dayHolder.dayText;
        dayText.setText(displayText);
        dayText.setBackgroundResource(R.drawable.day_selector_default_background);
        // The selected state compares against the selection captured at the start of this bind, so
        // a later setSelectedDate must notify this row before the change shows.
        dayText.setSelected(dateAtPosition.equals(currentlySelected));
        // A new listener is made on every bind, so each click carries the date of the item now in
        // this row rather than the item bound there earlier.
        dayHolder.itemView.setOnClickListener(new MultiClickListener(activity, dateAtPosition, 9));

        dayHolder.itemView.setOnFocusChangeListener(new FocusStyler(1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new DayViewHolder(this.inflater.inflate(R.layout.day_selector_item, viewGroup, false));
    }
}
