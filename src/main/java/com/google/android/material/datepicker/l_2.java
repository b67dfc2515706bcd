package com.google.android.material.datepicker;

import android.content.Context;
import android.view.View;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ConnectionTestFragment;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.session.SessionManager2;
import app.ui.LiveDataObserver;

/**
 * App click listener and runnable the minifier put in this package (not part of material), shared
 * by several screens, kind choosing the job. Kinds 2, 6 and 7: rows of the channel visibility,
 * group management and group visibility lists. Kind 3: the connection test button starts a test of
 * the active playlist (LiveDataObserver kind 1 checks its credentials and runs it).
 */
public final class l_2 implements View.OnClickListener, Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public l_2(Object target, int kind) {
        this(target, null, null, kind);
    }

    public l_2(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 3: {
                ConnectionTestFragment fragment = (ConnectionTestFragment) target;
                Context context = fragment.requireContext().getApplicationContext();
                PlaylistEntity active = SessionManager2.getInstance(context).activePlaylist.getValue();
                if (active != null) {
                    new LiveDataObserver(fragment, 1).onChanged(active);
                    return;
                }
                // The active playlist is not loaded yet: it is read from the database first.
                fragment.executor.execute(() -> {
                    long playlistId = SessionManager2.getInstance(context).getPlaylistId();
                    PlaylistEntity playlist = playlistId == -1 ? null
                            : AppDatabase.getInstance(context).playlistDao().getPlaylistById(playlistId);
                    fragment.mainHandler.post(() -> {
                        if (fragment.isAdded() && fragment.getView() != null) {
                            new LiveDataObserver(fragment, 1).onChanged(playlist);
                        }
                    });
                });
                break;
            }
            case 2:
                // A channel row of the channel visibility list: shows or hides the channel.
                ((app.ui.ChannelVisibilityHolder) target).visibilitySwitch.toggle();
                break;
            case 6: {
                // A group row of the group management list: picks it for reordering, or drops it.
                app.ui.BadgeHolder holder = (app.ui.BadgeHolder) target;
                com.albevo.wave_iptv.GroupListFragment fragment = (com.albevo.wave_iptv.GroupListFragment) holder.adapter.getHost();
                int position = holder.getBindingAdapterPosition();
                if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    break;
                }
                if (fragment.reorderMode) {
                    fragment.exitReorderMode(false);
                } else {
                    fragment.enterReorderMode(position);
                }
                break;
            }
            case 7:
                // A group card of the group visibility list: shows or hides the group.
                ((app.ui.GroupCardHolder) target).visibilitySwitch.toggle();
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
    }
}
