/*
 * Hosts the channel-management screen: a horizontal, snapping row of group tabs backed by groups,
 * a help text area, and a container for the selected group's ChannelVisibilityListFragment.
 * selectTab swaps that child for a fresh instance, hands it this fragment so it can reset the help
 * text, and scrolls the tab row to keep the tab in view. Child lists obtain the sort ViewModel
 * scoped here through their parent. The executor lives with the view: it is created in
 * onCreateView and shut down in onDestroyView.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.o_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.oscar.flix.R;
import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.customgroups.FocusKeyListener;

import app.ui.LiveDataObserver;
import app.ui.SelectionListAdapter;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.SessionManager2;

public class ChannelVisibilityManagementFragment extends Fragment {

    public RecyclerView tabsRecyclerView;
    public TextView helpText;
    public View helpContainer;
    public SelectionListAdapter tabsAdapter;
    public AppDatabase database;
    public GroupDao groupDao;
    public ChaineFavoriteDao favoriteDao;
    public SessionManager2 channelRepository;
    public ExecutorService executor;
    public ChannelVisibilitySortViewModel sortViewModel;
    public long playlistId = -1;
    public long pendingGroupId = -1L;
    public int selectedTab = 0;
    /**
     * Starts at -999, the id the list fragment treats as the favorites group. selectTab replaces
     * it with the chosen group's id.
     */
    public long selectedGroupId = -999;
    public long currentUserId = -1L;
    public long lastLoadedGroupId = -999L;
    public int loadedCount = 0;
    public final LinearSnapHelper snapHelper = new LinearSnapHelper();
    public final ArrayList<GroupEntity> groups = new ArrayList<>();

    /**
     * Selects the tab at position and loads its channel list, ignoring out-of-range positions.
     * Re-selecting the current tab without force rebuilds nothing and only moves focus into the
     * existing list.
     */
    public final void selectTab(int position, boolean force) {
        if (position < 0 || position >= groups.size()) {
            return;
        }
        if (!force && position == selectedTab) {
            Fragment f = getChildFragmentManager()
                    .findFragmentById(R.id.channelListContainer);
            if (f instanceof ChannelVisibilityListFragment) {
                ((ChannelVisibilityListFragment) f).focusChannelList();
            }
            return;
        }
        selectedTab = position;
        tabsAdapter.setSelectedPosition(position);

        // The first two tabs align to the start. The last two get an offset of the full
        // RecyclerView width, which places them toward the end. Middle tabs are centred with
        // offset (rvWidth - tabWidth) / 2, so 1000 and 200 give 400. A middle tab with no laid-out
        // view can't be measured, so the layout manager and position are passed to a runnable
        // posted on the RecyclerView instead.
        RecyclerView.LayoutManager lm = tabsRecyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            if (position <= 1) {
                llm.scrollToPositionWithOffset(position, 0);
            } else if (position >= groups.size() - 2) {
                llm.scrollToPositionWithOffset(position, tabsRecyclerView.getWidth());
            } else {
                View targetView = llm.findViewByPosition(position);
                if (targetView != null) {
                    int offset = (tabsRecyclerView.getWidth() - targetView.getWidth()) / 2;
                    llm.scrollToPositionWithOffset(position, offset);
                } else {
                    tabsRecyclerView.post(new o_2(this, llm, position, 5));
                }
            }
        }

        GroupEntity group = groups.get(position);
        selectedGroupId = group.getId();
        long groupId = group.getId();
        // A new list fragment is built on every selection. Its group id travels in the arguments,
        // while managementFragment is a plain field set before the commit.
        ChannelVisibilityListFragment fragment = new ChannelVisibilityListFragment();
        Bundle args = new Bundle();
        args.putLong("arg_group_id", groupId);
        fragment.setArguments(args);
        fragment.managementFragment = this;
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Swap the list synchronously, even if the state is already saved
        childFragmentManager.beginTransaction()
                .replace(R.id.channelListContainer, fragment, null)
                .commitNowAllowingStateLoss();

        // Resetting after the swap keeps a message left by the previous list from staying on
        // screen.
        setHelpText(R.string.help_channel_visibility_default);
    }

    // Names the channel rows' key handling (FocusKeyListener kind 6) uses.
    public final View getDefaultFocusView() {
        return tabsRecyclerView;
    }

    public final View getHelpView() {
        return helpContainer;
    }

    public final void showHelp(int stringResId) {
        setHelpText(stringResId);
    }

    /**
     * Null-safe because the help view may not exist yet or may be missing from the layout.
     */
    public final void setHelpText(int stringResId) {
        if (helpText != null) {
            helpText.setText(stringResId);
        }
    }

    /**
     * Builds the screen and its dependencies. The tab row is made focusable so that
     * FocusKeyListener (kind 7) receives its key events. LinearSnapHelper settles scrolling on the
     * tab nearest the centre. The session-state observer is bound to the view lifecycle.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_visibility_management, container, false);
        tabsRecyclerView = view.findViewById(R.id.recyclerViewChannelTabs);
        helpText = view.findViewById(R.id.tvChannelHelp);
        helpContainer = view.findViewById(R.id.channelHelpContainer);
        database = AppDatabase.getInstance(requireContext());
        groupDao = database.groupDao();
        favoriteDao = database.chaineFavoriteDao();
        channelRepository = SessionManager2.getInstance(requireContext());
        executor = Executors.newSingleThreadExecutor();
        sortViewModel = (ChannelVisibilitySortViewModel) new ViewModelProvider(this)
                .get(ChannelVisibilitySortViewModel.class);

        requireContext();
        LinearLayoutManager tabLayoutManager = new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
        tabsRecyclerView.setLayoutManager(tabLayoutManager);
        tabsAdapter = new SelectionListAdapter(groups, this);
        tabsRecyclerView.setAdapter(tabsAdapter);
        snapHelper.attachToRecyclerView(tabsRecyclerView);
        tabsRecyclerView.setFocusable(true);
        tabsRecyclerView.setFocusableInTouchMode(true);
        tabsRecyclerView.setOnKeyListener(new FocusKeyListener(this, 7));
        channelRepository.sessionState.observe(getViewLifecycleOwner(), new LiveDataObserver(this, 0));
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
    }
}
