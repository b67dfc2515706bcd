package cards;

import android.widget.TextView;

/** A film card's title, whose marquee starts once the card is focused (app.ui.DispatchRunnable kind 18). */
public final class FilmCardListener {
    public final TextView titleView;

    public FilmCardListener(TextView titleView) {
        this.titleView = titleView;
    }
}
