package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.util.Arrays;

import app.customgroups.FocusKeyListener;
import app.ui.ContentTabAdapter;

/**
 * Settings section "group management": one tab per content type (films, series, channels) and one
 * for the favourite channels; below it the GroupListFragment of that type, or the
 * FavoriteChannelsFragment.
 */
public class GroupManagementFragment extends Fragment {
    public RecyclerView tabsRecycler;
    public ContentTabAdapter tabAdapter;
    public ContentTabAdapter adapter;
    public Fragment currentFragment;
    public boolean moveRegional = false;
    public boolean reorderMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_management, container, false);
        tabsRecycler = view.findViewById(R.id.tabsRecyclerView);
        tabAdapter = new ContentTabAdapter(Arrays.asList(getString(R.string.group_type_films),
                getString(R.string.group_type_series), getString(R.string.group_type_channels),
                getString(R.string.group_type_favorites)), this::selectTab);
        adapter = tabAdapter;
        tabsRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        tabsRecycler.setAdapter(tabAdapter);
        tabsRecycler.setOnKeyListener(new FocusKeyListener(this, 14));
        selectTab(0);
        return view;
    }

    /** Tabs 0 to 2 show the groups of films, series and channels; tab 3 the favourite channels. */
    public void selectTab(int position) {
        setReorderMode(false);
        tabAdapter.setSelectedPosition(position);
        Fragment fragment;
        if (position == 3) {
            fragment = new FavoriteChannelsFragment();
        } else {
            fragment = new GroupListFragment();
            Bundle args = new Bundle();
            args.putInt(GroupListFragment.ARG_CONTENT_TYPE, position);
            fragment.setArguments(args);
        }
        currentFragment = fragment;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commitNowAllowingStateLoss();
    }

    /** Leaving the list ends a reorder in progress (its new order is kept and saved). */
    public void setReorderMode(boolean enabled) {
        reorderMode = enabled;
        if (!enabled && currentFragment instanceof GroupListFragment) {
            ((GroupListFragment) currentFragment).exitReorderMode(false);
        }
    }
}
