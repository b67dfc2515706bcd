/*
 * Receives results for the series details screen and routes them by action code: 0 applies a
 * favorite flag at once, while 1 and any other value post an API response or a status to the
 * activity's main handler as a UiTaskRunner.
 */
package app.ui;

import android.util.Log;

import app.net.ApiResponse;
import app.net.SerieDetailsStatus;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.function.Consumer;

public final class SerieDetailsConsumer implements Consumer {
    public final int action;
    public final SerieDetailsActivity activity;

    public SerieDetailsConsumer(SerieDetailsActivity serieDetailsActivity, int i) {
        this.action = i;
        this.activity = serieDetailsActivity;
    }

    @Override
    public final void accept(Object obj) {
        SerieDetailsActivity serieDetailsActivity = this.activity;
        switch (this.action) {
            case 0:
                // A null Boolean would fail on booleanValue; the same value sets both
                // resumeFocusPending and the favorite button.
                Boolean bool = (Boolean) obj;
                int i = SerieDetailsActivity.DEFAULT_STATE;
                Log.d("SerieDetailsActivity", "[FAVORI] refreshFavoriteState: Série " + serieDetailsActivity.serie.id + " favori=" + bool);
                serieDetailsActivity.resumeFocusPending = bool.booleanValue();
                serieDetailsActivity.updateFavoriteButton(bool.booleanValue());
                break;
            case 1:
                ApiResponse apiResponse = (ApiResponse) obj;
                // Codes 21 and 18 choose which UiTaskRunner step handles the response or the
                // status once the main handler runs it.
                serieDetailsActivity.mainHandler.post(new UiTaskRunner(serieDetailsActivity, apiResponse, 21));
                break;
            default:
                SerieDetailsStatus serieDetailsStatus = (SerieDetailsStatus) obj;
                serieDetailsActivity.mainHandler.post(new UiTaskRunner(serieDetailsActivity, serieDetailsStatus, 18));
                break;
        }
    }
}
