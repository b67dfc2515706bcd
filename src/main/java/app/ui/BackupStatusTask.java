/*
 * Runnable with three behaviours picked by mode, each reporting backup status into one TextView of
 * a PreferencesFragment. Mode 0 reads the saved backup selection and builds a summary of the group
 * count, the distinct table count and whether settings are included. It posts that summary through
 * a TextBinder to the UI thread, and any exception posts a mode 1 instance instead, which shows
 * the error string. Any other mode writes the failure string into the view when there is one and
 * shows a long toast. Modes 1 and above touch views directly, so they must run on the UI thread.
 */
package app.ui;

import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;

import com.oscar.flix.R;
import com.albevo.wave_iptv.PreferencesFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class BackupStatusTask implements Runnable {
    public final int mode;
    public final PreferencesFragment fragment;
    public final TextView statusView;

    public BackupStatusTask(PreferencesFragment fragment, TextView textView, int i) {
        this.mode = i;
        this.fragment = fragment;
        this.statusView = textView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final TextView textView = this.statusView;
                final PreferencesFragment prefsFragment = this.fragment;
                try {
                    final androidx.leanback.app.BackupContents selection = AppUtils.loadBackupSelection(prefsFragment.requireContext());
                    HashMap hashMap = (HashMap) selection.tableGroups;
                    Set<String> groupNames = hashMap.keySet();
                    int groupCount = new HashSet<>(groupNames).size();
                    Set<String> tableNames = new HashSet<>();
                    // Tables are merged into one set, so a table listed under several groups
                    // counts once: groups A={t1,t2} and B={t2} give 2 groups and 2 tables.
                    for (Set<String> selectedTables : ((HashMap<String, Set<String>>) hashMap).values()) {
                        tableNames.addAll(selectedTables);
                    }
                    int tableCount = tableNames.size();
                    String configYes = selection.includeSettings ?
                            prefsFragment.getString(R.string.prefs_backup_yes) :
                            prefsFragment.getString(R.string.prefs_backup_no);
                    String formatString = prefsFragment.getString(
                            R.string.prefs_backup_tables_value_v2,
                            Integer.valueOf(groupCount),
                            Integer.valueOf(tableCount),
                            configYes);
                    // requireActivity throws when the fragment is detached, so the result is
                    // dropped if the screen was left while loading.
                    if (prefsFragment.isAdded()) {
                        prefsFragment.requireActivity().runOnUiThread(new TextBinder(textView, formatString, 0));
                    }
                } catch (Exception e) {
                    if (prefsFragment.isAdded()) {
                        prefsFragment.requireActivity().runOnUiThread(new BackupStatusTask(prefsFragment, textView, 1));
                    }
                }
                return;
            case 1:
                final PreferencesFragment prefsFragment3 = this.fragment;
                final String errorMsg = prefsFragment3.getString(R.string.prefs_backup_error);
                this.statusView.setText(errorMsg);
                return;
            default:
                final PreferencesFragment prefs = this.fragment;
                final TextView textView3 = this.statusView;
                // The view may be null here, but the toast still needs the fragment attached,
                // since requireContext throws otherwise.
                if (textView3 != null) {
                    textView3.setText(R.string.prefs_backup_failure);
                }
                Toast.makeText(prefs.requireContext(), R.string.prefs_backup_failure, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
