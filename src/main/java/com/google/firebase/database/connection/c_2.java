/*
 * Applies one visibility flag to every entry in a GroupVisibilityListFragment's items, redraws its
 * list and refreshes its toggle focus.
 */
package com.google.firebase.database.connection;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.GroupVisibilityListFragment;

import app.ui.EntryState;

import java.util.Iterator;

/**
 * Type 0 does nothing; any other type treats d as a GroupVisibilityListFragment.
 */
public final class c_2 implements Runnable {
    public final int a;
    public final Object d;
    public final boolean b;
    public final boolean c;

    public c_2(Object target, boolean enabled, boolean refresh, int type) {
        a = type;
        d = target;
        // b is the visibility written to each entry; c is passed on to refreshToggleFocus.
        b = enabled;
        c = refresh;
    }

    @Override
    public final void run() {
        if (a != 0) {
            GroupVisibilityListFragment fragment = (GroupVisibilityListFragment) d;
            Iterator iterator = fragment.items.iterator();
            while (iterator.hasNext()) {
                ((EntryState) iterator.next()).visible = b;
            }
            RecyclerView.Adapter adapter = fragment.adapter;
            // With no adapter the entries still change, but nothing is redrawn.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Runs after the redraw request, once every entry holds the new flag.
            fragment.refreshToggleFocus(c);
            return;
        }
    }
}
