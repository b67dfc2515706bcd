/*
 * Lists the active profile's playlists and routes each row's buttons: use switches the session's
 * playlist and restarts the task at the splash screen, edit and add open screens whose results
 * return through one shared launcher, and delete asks for confirmation first. The view model's
 * playlistsLiveData is the only feed for the entries list, and each emission replaces the whole
 * list and redraws every row.
 */
package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.exoplayer.audio.SessionTaskRunnable;
import app.epg.EpgRepositoryImpl;
import app.listeners.TaggedDispatcher;
import app.model.PlaylistEntry;
import app.ui.UiTaskRunner;

/**
 * The playlists of the active profile, the session's one first: use one (it becomes the session's
 * playlist and the home screens start again on it), edit it (EditPlaylistActivity), delete it (UiTaskRunner kind 9; the last one is never
 * deleted), or add one (AddPlaylistActivity). The add and edit screens report back through
 * TaggedDispatcher tag 28, which reloads the list.
 */
public class PlaylistManagementActivity extends BaseActivity {

    /** 0: the session's playlist first, then by name (PlaylistIdComparator). */
    public static int sortOrder = 0;

    public PlaylistManagementViewModel viewModel;
    public UserDao userDao;
    public TextView titleView;
    public RecyclerView listView;
    public PlaylistController playlistController;
    public ActivityResultLauncher<Intent> playlistLauncher;
    /**
     * Shared by the adapter and the LiveData observer. The observer only changes it on the main
     * thread and then calls refresh, so the adapter's count and rows stay in step.
     */
    public final List<PlaylistEntry> entries = new ArrayList<>();

    /** The list's adapter. */
    public final class PlaylistController extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public void refresh() {
            // Every row is redrawn because each load replaces the whole list, so no finer change
            // notifications are worked out.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_management, parent, false);
            // A bare anonymous holder is enough because onBindViewHolder looks up each child view
            // by id on every bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PlaylistEntry entry = entries.get(position);
            // The type label shows the id text only when getType is "id" in any case, for example
            // "ID". Any other value, null included, falls back to the M3U label.
            PlaylistEntity playlist = entry.playlist;
            ((TextView) holder.itemView.findViewById(R.id.tvPlaylistName)).setText(playlist.getName());
            ((TextView) holder.itemView.findViewById(R.id.tvPlaylistType)).setText(
                    "id".equalsIgnoreCase(playlist.getType()) ? R.string.text_id_type : R.string.text_m3u_type);
            holder.itemView.findViewById(R.id.tvPlaylistCurrent).setVisibility(entry.current ? View.VISIBLE : View.GONE);
            // Click listeners are set again on every bind, so a recycled row always acts on the
            // entry it now shows.
            holder.itemView.findViewById(R.id.btnUsePlaylist).setOnClickListener(v -> usePlaylist(entry));
            holder.itemView.findViewById(R.id.btnEditPlaylist).setOnClickListener(v -> {
                Intent intent = new Intent(PlaylistManagementActivity.this, EditPlaylistActivity.class);
                // The edit screen gets only the id, under "playlist_id". Its result comes back
                // through the same launcher as the add screen.
                intent.putExtra("playlist_id", playlist.getPlaylistId());
                playlistLauncher.launch(intent);
            });
            holder.itemView.findViewById(R.id.btnDeletePlaylist).setOnClickListener(v -> confirmDelete(entry));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_management);
        viewModel = new EpgRepositoryImpl(this).getViewModel(PlaylistManagementViewModel.class);
        userDao = AppDatabase.getInstance(getApplicationContext()).userDao();
        titleView = findViewById(R.id.tvPlaylistManagementTitle);
        listView = findViewById(R.id.rvPlaylists);
        playlistController = new PlaylistController();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(playlistController);
        // The launcher is registered in onCreate because the library requires registration before
        // the activity is started.
        playlistLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback) new TaggedDispatcher(this, 28));
        findViewById(R.id.btnAddPlaylist).setOnClickListener(v -> playlistLauncher.launch(new Intent(this, AddPlaylistActivity.class)));

        viewModel.playlistsLiveData.observe(this, list -> {
            entries.clear();
            // A null list leaves the screen empty instead of keeping the previous rows.
            if (list != null) {
                entries.addAll(list);
            }
            playlistController.refresh();
        });
        viewModel.errorMessage.observe(this, message -> {
            // Resetting to null stops LiveData from showing the same toast again when it
            // redelivers its latest value to a new observer, for example after rotation. The null
            // that this posts is ignored by the check above.
            if (message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                viewModel.errorMessage.setValue(null);
            }
        });
        viewModel.runInBackground(new SessionTaskRunnable(this, viewModel.sessionManager.getUserId(), 5));
        loadPlaylists(true);
    }

    public final void loadPlaylists(boolean firstLoad) {
        viewModel.loadPlaylists();
    }

    private void usePlaylist(PlaylistEntry entry) {
        // Choosing the playlist that is already current does nothing.
        if (entry.current) {
            return;
        }
        // The callback is wrapped in runOnUiThread, so the toast and navigation run on the main
        // thread whichever thread switchTo calls it from.
        viewModel.switchTo(entry.playlist, () -> runOnUiThread(() -> {
            Toast.makeText(this, getString(R.string.toast_playlist_active, entry.playlist.getName()), Toast.LENGTH_SHORT).show();
            // The home screens start again on the new playlist; the splash imports it when it
            // was never updated.
            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to screens
            // still showing the old playlist.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }));
    }

    private void confirmDelete(PlaylistEntry entry) {
        // Deletion runs only from the positive button. The null negative listener just dismisses
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.playlist_management_delete_title)
                .setMessage(getString(R.string.playlist_management_delete_message, entry.playlist.getName()))
                .setPositiveButton(R.string.btn_supprimer, (dialog, which) -> new UiTaskRunner(this, entry, 9).run())
                .setNegativeButton(R.string.btn_annuler, null)
                .show();
    }
}
