/*
 * Click handler for the global search screen; its mode, fixed at construction, picks the action.
 * The actions are opening the search input, showing the keyboard from either of two search fields,
 * starting voice search, or, for any other mode, showing a dialog to choose the search mode. Modes
 * 1 and 2 differ only in the debug line they log.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.GlobalSearchActivity;
import app.customgroups.DialogShowListener3;

import java.util.Arrays;

public final class GlobalSearchClickListener implements View.OnClickListener {
    public final int mode;

    public GlobalSearchClickListener(GlobalSearchActivity globalSearchActivity, int mode) {
        this.mode = mode;
        this.activity = globalSearchActivity;
    }

    public final GlobalSearchActivity activity;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                int initToken = GlobalSearchActivity.sentinelValue;
                activity.showSearchInput();
                return;
            }
            case 1: {
                int initToken = GlobalSearchActivity.sentinelValue;
                Log.d("GlobalSearchActivity", "EditText SearchView cliqué (OnClick)");
                activity.showKeyboard();
                return;
            }
            case 2: {
                int initToken = GlobalSearchActivity.sentinelValue;
                Log.d("GlobalSearchActivity", "SearchView (fallback) cliqué (OnClick)");
                activity.showKeyboard();
                return;
            }
            case 3: {
                int initToken = GlobalSearchActivity.sentinelValue;
                activity.launchVoiceSearch();
                return;
            }
            default: {
                int initToken = GlobalSearchActivity.sentinelValue;
                GlobalSearchActivity globalSearchActivity = activity;
                // The search-mode chooser reuses the quality chooser layout and replaces its title
                // and subtitle. The null checks let the dialog still open when the layout lacks
                // either text view.
                AlertDialog.Builder builder = new AlertDialog.Builder(globalSearchActivity, R.style.AlertDialogTheme);
                View dialogView = LayoutInflater.from(globalSearchActivity).inflate(R.layout.dialog_quality_chooser, null);
                builder.setView(dialogView);
                Dialog dialog = builder.create();
                TextView textView = (TextView) dialogView.findViewById(R.id.tvQualityTitle);
                TextView textView2 = (TextView) dialogView.findViewById(R.id.tvQualitySubtitle);
                if (textView != null) {
                    textView.setText(globalSearchActivity.getString(R.string.ui_mode_de_recherche));
                }
                if (textView2 != null) {
                    textView2.setText(globalSearchActivity.getString(R.string.ui_choisir_le_mode_de_recherche));
                }
                RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.rvQualityVariants);
                recyclerView.setLayoutManager(new LinearLayoutManager(globalSearchActivity));
                // The three options are listed in this order: title only, description only, then
                // title and description. EpgListener mode 0 receives them together with the
                // dialog.
                recyclerView.setAdapter(new EpgListener(globalSearchActivity, Arrays.asList(globalSearchActivity.getString(R.string.ui_titre_uniquement), globalSearchActivity.getString(R.string.ui_description_uniquement), globalSearchActivity.getString(R.string.ui_titre_et_description)), dialog, 0));
                // The show listener is set before show() so it is in place when the dialog first
                // appears; DialogShowListener3 mode 2 receives the list.
                dialog.setOnShowListener(new DialogShowListener3(globalSearchActivity, recyclerView, 2));
                dialog.show();
                return;
            }
        }
    }
}
