package app.ui;

import android.view.View;
import android.widget.Button;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.util.List;
import java.util.function.Consumer;

import app.session.LoginResult;

/**
 * Consumer shared by several callers.
 *
 * Kinds:
 *  0 = film selection overlay visibility
 *  1 = series selection overlay visibility
 *  2 = filter button selection (value=Button, owner=GlobalSearchActivity,
 *      payload=List<Button>)
 *  3 = login result forwarded to SplashActivity on the UI thread
 *  4 = result string forwarded to AppIntroActivity on the UI thread
 */
public final class ViewUpdateConsumer implements Consumer {

    /**
     * The raw Consumer's value, owner and payload are cast according to kind. A mismatched
     * combination throws ClassCastException.
     */
    public final int kind;
    public final Object owner;      // ContentViewHolder or GlobalSearchActivity or Activity
    public final Object payload;    // FilmEntity or SerieEntity or List<Button> or String

    public ViewUpdateConsumer(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0: {
                // FilmEntity selection overlay
                Boolean isSelected = (Boolean) value;
                ContentViewHolder cvh = (ContentViewHolder) owner;
                // isSelected is unboxed here, so a null value throws NullPointerException.
                cvh.overlayView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                FilmEntity film = (FilmEntity) payload;
                int uid = film.id;
                break;
            }
            case 1: {
                // SerieEntity selection overlay
                Boolean isSelected = (Boolean) value;
                ContentViewHolder cvh = (ContentViewHolder) owner;
                cvh.overlayView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                SerieEntity serie = (SerieEntity) payload;
                int uid = serie.id;
                break;
            }
            case 2: {
                // Mark the chosen filter button as selected
                Button selectedBtn = (Button) value;
                GlobalSearchActivity activity = (GlobalSearchActivity) owner;
                List<Button> btnList = (List<Button>) payload;
                // Exactly one button ends up selected and activated. If selectedBtn is not in the
                // list, every button is cleared but selectedBtn is still stored.
                for (Button btn : btnList) {
                    boolean isActive = (btn == selectedBtn);
                    btn.setSelected(isActive);
                    btn.setActivated(isActive);
                }
                activity.selectedFilterButton = selectedBtn;
                break;
            }
            case 3: {
                // Login result
                LoginResult loginResult = (LoginResult) value;
                SplashActivity splashActivity = (SplashActivity) owner;
                String username = (String) payload;
                // accept may run off the main thread, so the result is handed to the UI thread.
                splashActivity.runOnUiThread(new DispatchTask(splashActivity, loginResult, username, 11));
                break;
            }
            default: {
                String result = (String) value;
                AppIntroActivity introActivity = (AppIntroActivity) owner;
                String keyString = (String) payload;
                // This DispatchTask constructor takes the kind as its first argument.
                introActivity.runOnUiThread(new DispatchTask(25, introActivity, keyString, result));
                break;
            }
        }
    }
}
