/*
 * The confirm button's click handler reads the checked radio button and passes the language at the
 * same index to the fragment. The radio buttons, languages and languageNames arrays are matched by
 * position, so every index of the buttons must exist in both name arrays.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.PreferencesFragment;

/**
 * Confirm button of the language dialog: the checked language is applied when it differs from the
 * current one; the dialog closes either way.
 */
public final class LanguageConfirmListener implements View.OnClickListener {
    public final PreferencesFragment fragment;
    public final RadioGroup radioGroup;
    public final RadioButton[] radioButtons;
    public final String[] languages;
    public final String[] languageNames;
    public final String currentLanguage;
    public final AlertDialog dialog;

    public LanguageConfirmListener(PreferencesFragment fragment, RadioGroup radioGroup, RadioButton[] radioButtons,
                                   String[] languages, String[] languageNames, String currentLanguage, AlertDialog dialog) {
        this.fragment = fragment;
        this.radioGroup = radioGroup;
        this.radioButtons = radioButtons;
        this.languages = languages;
        this.languageNames = languageNames;
        this.currentLanguage = currentLanguage;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Only the first checked button counts. When none is checked, no language is applied but
        // the dialog is still dismissed.
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].isChecked()) {
                // Confirming the language already in use makes no call, so applyLanguage runs only
                // on a real change.
                if (!languages[i].equals(currentLanguage)) {
                    fragment.applyLanguage(languages[i], languageNames[i]);
                }
                break;
            }
        }
        dialog.dismiss();
    }
}
