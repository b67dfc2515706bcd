/*
 * The save and reset paths share one flow. Both edit "custom_user_agent" in the same private
 * preferences file, both refresh the displayed current value from the delegate, and both show the
 * saved toast. Only an empty save leaves early. Which path runs is fixed when the listener is
 * built and never changes afterwards.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.albevo.wave_iptv.PreferencesFragment;
import com.oscar.flix.R;

import app.util.TaggedDelegate;

/**
 * User-Agent buttons of the preferences page. Save stores the typed value in "user_agent_config"
 * (the file TaggedDelegate.getUserAgent reads); reset removes it so the default applies again.
 */
public final class UserAgentClickListener implements View.OnClickListener {
    public final PreferencesFragment fragment;
    public final EditText input;
    public final TaggedDelegate delegate;
    public final TextView currentView;
    /**
     * Set by the constructor chosen. The two constructors take the same four types and differ only
     * in argument order, so swapping the EditText and TextView positions at a call site switches
     * between save and reset.
     */
    public final boolean reset;

    /** Save. */
    public UserAgentClickListener(PreferencesFragment fragment, EditText input, TaggedDelegate delegate, TextView currentView) {
        this.fragment = fragment;
        this.input = input;
        this.delegate = delegate;
        this.currentView = currentView;
        this.reset = false;
    }

    /** Reset. */
    public UserAgentClickListener(PreferencesFragment fragment, TaggedDelegate delegate, TextView currentView, EditText input) {
        this.fragment = fragment;
        this.input = input;
        this.delegate = delegate;
        this.currentView = currentView;
        this.reset = true;
    }

    @Override
    public void onClick(View view) {
        Context context = fragment.requireContext();
        android.content.SharedPreferences prefs = context.getSharedPreferences("user_agent_config", Context.MODE_PRIVATE);
        if (reset) {
            prefs.edit().remove("custom_user_agent").apply();
            // The field is cleared so the box no longer shows the removed custom value.
            input.setText("");
        } else {
            String value = input.getText().toString().trim();
            // Trimmed first, so whitespace-only input counts as empty. It returns with no write,
            // no refresh of currentView and no saved toast.
            if (value.isEmpty()) {
                Toast.makeText(context, R.string.settings_user_agent_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.edit().putString("custom_user_agent", value).apply();
        }
        // This runs after either edit. apply() updates the in-memory preferences at once and
        // writes to disk later, so the delegate already sees the new or removed value here.
        currentView.setText(delegate.getUserAgent());
        Toast.makeText(context, R.string.settings_user_agent_saved, Toast.LENGTH_SHORT).show();
    }
}
