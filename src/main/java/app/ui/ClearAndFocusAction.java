package app.ui;

import android.view.View;

import com.albevo.wave_iptv.FilmsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Oublie le popup de sélection de groupe
 * et remet le focus sur la vue donnée.
 */
public final class ClearAndFocusAction implements Function0<Unit> {
    public final FilmsActivity activity;
    public final View view;

    public ClearAndFocusAction(FilmsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public Unit invoke() {
        // The popup reference is cleared before focus moves. Returning Unit lets this act as a
        // Kotlin callback.
        activity.groupPickerPopup = null;
        view.requestFocus();
        return Unit.INSTANCE;
    }
}
