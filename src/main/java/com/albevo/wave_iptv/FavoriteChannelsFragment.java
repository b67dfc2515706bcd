package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.source.preload.i_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.oscar.flix.R;
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

import app.ui.ChannelGridHolder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.session.SessionManager2;

import app.util.TaggedDelegate;

/**
 * Lists the channels of the session's current playlist and category, loaded on a background thread
 * after the view is returned.
 */
public class FavoriteChannelsFragment extends Fragment  {

    public RecyclerView channelList;
    /** Same list (the name the focus task uses). */
    public RecyclerView recyclerView;

    /** The same list, under the name the adapter's focus step (audio DispatchRunnable kind 7) reads. */
    public RecyclerView getRecycler() {
        return channelList;
    }
    public ChannelGridHolder channelAdapter;
    public final ArrayList<ChaineTVEntity> channels = new ArrayList<>();
    public TaggedDelegate channelRepository;
    public int focusedPosition = RecyclerView.NO_POSITION;

    public boolean editMode = false;

    public GroupManagementFragment groupManager;

    /** Set once a channel moved while reordering; the order is saved only then. */
    public boolean orderChanged;

    /** The row being moved, NO_POSITION outside reordering (editMode and focusedPosition). */
    public final int getReorderPosition() {
        return editMode ? focusedPosition : RecyclerView.NO_POSITION;
    }

    public final void setReorderPosition(int position) {
        editMode = position != RecyclerView.NO_POSITION;
        if (editMode) {
            focusedPosition = position;
        }
    }

    /** The group management screen hosting this list (its name in the key listener). */
    public final GroupManagementFragment getGroupManagementFragment() {
        return groupManager;
    }


    /**
     * Mirrors channels in the same order. It does not follow changes to channels by itself, so
     * refreshChannelIds must be called after each change.
     */
    public final ArrayList<Integer> channelIds = new ArrayList<>();

    /**
     * Rafraîchit la liste des IDs de chaînes.
     */
    public final void refreshChannelIds() {
        // Cleared first so repeated refreshes do not append duplicate ids.
        channelIds.clear();
        for (ChaineTVEntity channel : channels) {
            channelIds.add(channel.channelId);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);

        // Initialiser le RecyclerView
        channelList = view.findViewById(R.id.recyclerView);
        recyclerView = channelList;
        // The result is unused. The call only throws IllegalStateException early if the fragment
        // is not attached to a context.
        requireContext();
        StickyFocusLinearLayoutManager layoutManager =
                new StickyFocusLinearLayoutManager();

        layoutManager.setPrefetchCount(4);
        layoutManager.setScrollFactor(0.5F);

        channelList.setLayoutManager(layoutManager);
        // Declares that adapter changes never resize the RecyclerView itself, so item updates do
        // not trigger a relayout of its parent.
        channelList.setHasFixedSize(true);

        // Initialiser l'adaptateur
        channelAdapter = new ChannelGridHolder(this);
        channelList.setAdapter(channelAdapter);


        // Configuration de l'animation pour éviter le clignotement
        RecyclerView.ItemAnimator itemAnimator = channelList.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setChangeDuration(0);
            itemAnimator.setMoveDuration(150);

            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
        }

        channelRepository = new TaggedDelegate(requireContext(), 6);
        // Null when this fragment is not nested inside a GroupManagementFragment, so every use has
        // to check it.
        groupManager = (getParentFragment() instanceof GroupManagementFragment) ?
                (GroupManagementFragment) getParentFragment() : null;


        // Playlist and category are read once per view creation. A later session change is not
        // picked up until the view is created again.
        long playlistId = SessionManager2.getInstance(requireContext()).getPlaylistId();
        long categoryId = SessionManager2.getInstance(requireContext()).getUserId();

        // The list starts empty and is filled when this background load finishes.
        ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
        loadExecutor.execute(new i_2(1, playlistId, categoryId, this));
        loadExecutor.shutdown();

        return view;
    }


}
