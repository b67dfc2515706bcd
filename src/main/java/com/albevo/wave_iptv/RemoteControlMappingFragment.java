/*
 * Builds one section per FocusZone: a focusable title followed by a column with one option row per
 * FocusTarget, the stored choice marked. Title, option and reset clicks go through
 * DispatchClickListener with kinds 8, 9 and 10. Choosing an option writes it with FocusHelper and
 * rebuilds that section with focus restored. The maps link zone names, zones, entries and section
 * views, and lastFocusedTypes records which row type last had focus in each section.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oscar.flix.R;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import app.remote.FocusHelper;
import app.remote.FocusTarget;
import app.remote.FocusZone;
import app.ui.DispatchClickListener;
import app.ui.MappingAction;
import app.ui.MappingOption;
import app.ui.RemoteControlEntry;
import app.ui.RemoteControlFocusTask;
import app.ui.RemoteFocusRunnable;
import app.ui.SectionViews;
import app.ui.sections.SectionContext;
import app.ui.sections.SectionType;

/**
 * "Remote control" section: for each configurable key of the live player (FocusZone) the user
 * picks an action (FocusTarget); the choice is stored through FocusHelper, where the player reads
 * it.
 */
public class RemoteControlMappingFragment extends Fragment {

    /** Zones by name, as RemoteControlEntry.zoneId refers to them. */
    public final Map<String, FocusZone> zones = new HashMap<>();
    /**
     * EnumMaps iterate in the enum's declaration order, so the reset loop visits the keys in that
     * order.
     */
    public final Map<FocusZone, RemoteControlEntry> entries = new EnumMap<>(FocusZone.class);
    public final Map<FocusZone, SectionViews> sections = new EnumMap<>(FocusZone.class);
    /** Last focused row type per section, so focus comes back to it after a refresh. */
    public final Map<SectionContext, SectionType> lastFocusedTypes = new HashMap<>();
    public ScrollView scrollView;
    public boolean scrollEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_control_mapping, container, false);
        scrollView = view.findViewById(R.id.remoteScroll);
        LinearLayout list = view.findViewById(R.id.remoteSections);
        // Sections are laid out in declaration order, and zones is filled here so that names can
        // be looked up later.
        for (FocusZone zone : FocusZone.values()) {
            zones.put(zone.name(), zone);
            TextView title = new TextView(requireContext());
            title.setText(zone.labelRes);
            title.setTextSize(18f);
            title.setFocusable(true);
            LinearLayout options = new LinearLayout(requireContext());
            options.setOrientation(LinearLayout.VERTICAL);
            list.addView(title);
            list.addView(options);
            RemoteControlEntry entry = new RemoteControlEntry(zone.name());
            // The title serves both as the entry's fallback view and as its view for its own zone.
            entry.fallbackView = title;
            entry.zoneViews.put(zone, title);
            title.setOnClickListener(new DispatchClickListener(this, entry, 8));
            entries.put(zone, entry);
            SectionViews section = new SectionViews(new SectionContext(zone), title, options);
            // Marked attached before the first refreshSection builds the option rows.
            section.attached = true;
            sections.put(zone, section);
            // Built without restoring focus, so opening the screen does not move focus into any
            // section.
            refreshSection(section, false);
        }
        Button reset = view.findViewById(R.id.btnRemoteReset);
        reset.setOnClickListener(new DispatchClickListener(this, new MappingAction(MappingAction.RESET), 10));
        return view;
    }

    /** Rebuilds the option rows of a section from the stored mapping. */
    public final void refreshSection(SectionViews section, boolean restoreFocus) {
        // requireContext throws once the fragment is detached, so a late refresh returns early
        // instead.
        if (!isAdded()) return;
        FocusZone zone = section.host.zone;
        // If the mapping has no value for the zone, no option gets the check mark and viewsByType
        // gets no OPTION entry.
        FocusTarget current = FocusHelper.getMapping(requireContext()).get(zone);
        // Both are cleared before rebuilding so no removed view stays referenced.
        section.container.removeAllViews();
        section.viewsByType.clear();
        for (FocusTarget target : FocusTarget.values()) {
            TextView option = new TextView(requireContext());
            String label = getString(target.labelRes);
            // Unchecked labels are padded with three spaces so their text lines up roughly with "✓
            // " on the checked one.
            option.setText(target == current ? "✓ " + label : "   " + label);
            // Padding is in raw pixels, not dp.
            option.setPadding(32, 12, 12, 12);
            option.setFocusable(true);
            option.setBackgroundResource(R.drawable.settings_row_background);
            option.setOnClickListener(new DispatchClickListener(this, new MappingOption(zone, target), 9));
            option.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    section.focusedView = v;
                    lastFocusedTypes.put(section.host, SectionType.OPTION);
                }
            });
            section.container.addView(option);
            // Only the option for the current choice is recorded under OPTION.
            if (target == current) {
                section.viewsByType.put(SectionType.OPTION, option);
            }
        }
        if (restoreFocus) {
            // Posted so that it runs after the new rows have been added and laid out.
            section.container.post(new RemoteFocusRunnable(this, section, 0));
        }
    }

    /** Refreshes the key's section; with requestFocus, focus comes back to the key's title. */
    public final void refreshEntry(RemoteControlEntry entry, boolean requestFocus) {
        // An unknown zoneId refreshes nothing, but focusRequested is still updated and a focus
        // task can still be posted.
        FocusZone zone = zones.get(entry.zoneId);
        SectionViews section = zone != null ? sections.get(zone) : null;
        if (section != null) refreshSection(section, false);
        entry.focusRequested = requestFocus;
        if (requestFocus && getView() != null) {
            // Posted on the root view, so it runs after the refreshed section's views are in
            // place.
            getView().post(new RemoteControlFocusTask(this, entry, 1));
        }
    }

    /** A key's title: focus moves to its current action. */
    public final void handleEntryClick(RemoteControlEntry entry) {
        FocusZone zone = zones.get(entry.zoneId);
        SectionViews section = zone != null ? sections.get(zone) : null;
        if (section != null) {
            // Focus goes to whatever getFirstView returns; nothing happens when it is null.
            View first = section.getFirstView();
            if (first != null) first.requestFocus();
        }
    }

    public final void handleOptionClick(MappingOption option) {
        // The mapping is stored first so that the rebuilt section marks the new choice.
        FocusHelper.setMapping(requireContext(), option.zone, option.target);
        SectionViews section = sections.get(option.zone);
        if (section != null) refreshSection(section, true);
    }

    public final void handleActionClick(MappingAction action) {
        if (action.type == MappingAction.RESET) {
            // No section is rebuilt in this method itself; every entry has its request flag
            // cleared and gets a posted RemoteControlFocusTask of kind 0, but only while the view
            // exists.
            FocusHelper.resetMapping(requireContext());
            for (RemoteControlEntry entry : entries.values()) {
                entry.focusRequested = false;
                if (getView() != null) getView().post(new RemoteControlFocusTask(this, entry, 0));
            }
        }
    }

    public final void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        // Only the scroll bar's visibility is changed here; the flag is kept for other readers.
        if (scrollView != null) scrollView.setVerticalScrollBarEnabled(enabled);
    }
}
