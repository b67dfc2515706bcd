/*
 * Handles clicks on main menu entries by mode. Modes 0 and 1 only show a short toast for the
 * channels or series choice. Any other mode opens FilmsActivity on top of the main activity, which
 * stays in the back stack.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.MainActivity;

public final class MainMenuClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;


    public MainMenuClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                Context baseActivity = activity;
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(baseActivity, baseActivity.getString(R.string.toast_channels_selected), 0).show();
                break;
            case 1:
                Context baseActivity2 = activity;
                Toast.makeText(baseActivity2, baseActivity2.getString(R.string.toast_series_selected), 0).show();
                break;
            default:
                Context baseActivity3 = activity;
                baseActivity3.startActivity(new Intent(baseActivity3, FilmsActivity.class));
                break;
        }
    }
}
