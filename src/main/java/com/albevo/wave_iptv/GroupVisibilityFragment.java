package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.util.Arrays;

import app.customgroups.FocusKeyListener;
import app.ui.ContentTabAdapter;
import ui.VisibilityInteractionListener;

/**
 * Settings section "group visibility": one tab per content type (films, series, channels) above a
 * GroupVisibilityListFragment of that type's groups. The help line follows the focus.
 */
public class GroupVisibilityFragment extends Fragment implements VisibilityInteractionListener {
    public RecyclerView recyclerView;
    public ContentTabAdapter adapter;
    public GroupVisibilityListFragment listFragment;
    public TextView helpText;
    /**
     * Where the focus is: 1 a tab, 2 the parental access button, 3 the "show/hide all" button,
     * 4 a group, 5 the list, 6 the empty list.
     */
    public int focusState = 1;
    public int focusSection = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_visibility, container, false);
        recyclerView = view.findViewById(R.id.recyclerViewGroupTypes);
        helpText = view.findViewById(R.id.tvGroupVisibilityHelp);
        adapter = new ContentTabAdapter(Arrays.asList(getString(R.string.group_type_films),
                getString(R.string.group_type_series), getString(R.string.group_type_channels)), this::selectType);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnKeyListener(new FocusKeyListener(this, 15));
        selectType(0);
        return view;
    }

    /** Shows the groups of one content type (0 films, 1 series, 2 channels). */
    public void selectType(int type) {
        adapter.setSelectedPosition(type);
        GroupVisibilityListFragment fragment = new GroupVisibilityListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        fragment.setInteractionListener(this);
        listFragment = fragment;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.groupVisibilityListContainer, fragment)
                .commitNowAllowingStateLoss();
        focusState = 1;
        updateFocusState();
    }

    /** Focus moved to another part of the screen (focusSection). */
    public void updateFocus() {
        focusState = focusSection;
        updateFocusState();
    }

    @Override
    public void updateFocusState() {
        if (helpText == null) {
            return;
        }
        int text;
        switch (focusState) {
            case 2:
                text = R.string.help_group_visibility_parental;
                break;
            case 3:
                text = R.string.help_group_visibility_toggle_all;
                break;
            case 4:
            case 5:
                text = R.string.help_group_visibility_item;
                break;
            case 6:
                text = R.string.help_group_visibility_empty;
                break;
            default:
                text = R.string.help_group_visibility_tabs;
                break;
        }
        helpText.setText(text);
    }
}
