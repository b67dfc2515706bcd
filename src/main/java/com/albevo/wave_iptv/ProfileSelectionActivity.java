/*
 * Shows the profiles in a four-column grid and drives the choice of one through the view model's
 * LiveData. onResume asks the view model to load profiles, and the profiles observer refills the
 * users list that the adapter reads. Tapping an avatar stores its id in ProfilePrefs and calls
 * selectProfile; the profilePlaylists observer then picks a playlist and hands it to a k_2 task on
 * the view model's executor. When playlistSelected turns true, openHome replaces the task with
 * SplashActivity, and when noProfilesLeft turns true, AppIntroActivity replaces it.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import app.session.SessionManager2;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.exoplayer.video.k_2;
import app.epg.EpgRepositoryImpl;
import app.ui.UiTaskRunner;

/**
 * "Who is watching?": the profiles, the active one first. Choosing a profile opens its active
 * playlist (k_2 default kind) and the home screen; a profile can be added (AddEditProfileActivity,
 * which also adds its first playlist), edited, or deleted (UiTaskRunner kind 14). With no profile
 * left the onboarding starts again.
 */
public class ProfileSelectionActivity extends BaseActivity {

    /** The profile chosen last, so the list opens on it. */
    public static final class ProfilePrefs {
        private final SharedPreferences prefs;

        public ProfilePrefs(Context context) {
            prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        }

        public long getLastProfileId() {
            // Returns -1 while no profile has been stored yet.
            return prefs.getLong("last_profile_id", -1L);
        }

        public void setLastProfileId(long userId) {
            // apply() writes to disk in the background, but later reads through the same
            // preferences see the new value at once.
            prefs.edit().putLong("last_profile_id", userId).apply();
        }
    }

    /**
     * Set in onCreate, so getPlaylistManager must not be called before then.
     */
    public ProfileSelectionViewModel viewModel;

    /** The session's playlist manager, under the name the playlist choice (DispatchClickListener kind 3) uses. */
    public final SessionManager2 getPlaylistManager() {
        return viewModel.sessionManager;
    }
    public ProfilePrefs profilePrefs;
    public RecyclerView profilesRecycler;
    /**
     * The same RecyclerView as profilesRecycler, under a second name.
     */
    public RecyclerView profileList;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The chosen profile's playlists. */
    public List<PlaylistEntity> playlists = new ArrayList<>();
    /**
     * Mirrors the latest profiles value; the adapter reads it by position, so each change is
     * followed by notifyDataSetChanged on the main thread, where LiveData observers run.
     */
    public final List<UserEntity> users = new ArrayList<>();
    private final ProfileAdapter adapter = new ProfileAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_selection);
        viewModel = new EpgRepositoryImpl(this).getViewModel(ProfileSelectionViewModel.class);
        profilePrefs = new ProfilePrefs(this);
        profilesRecycler = findViewById(R.id.rvProfiles);
        profileList = profilesRecycler;
        profilesRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        profilesRecycler.setAdapter(adapter);
        // No result is awaited: returning here triggers onResume, which reloads the profiles so a
        // new one appears.
        findViewById(R.id.btnAddProfile).setOnClickListener(v -> startActivity(new Intent(this, AddEditProfileActivity.class)));

        viewModel.profiles.observe(this, list -> {
            // Cleared first so a null list leaves an empty grid rather than the previous profiles.
            users.clear();
            if (list != null) {
                users.addAll(list);
            }
            adapter.notifyDataSetChanged();
            if (list != null && !list.isEmpty()) {
                // Runs only for a non-empty list; a null or empty list only empties the grid.
                new UiTaskRunner(this, list, 13).run();
            }
        });
        viewModel.profilePlaylists.observe(this, this::onPlaylistsLoaded);
        viewModel.errorMessage.observe(this, message -> {
            if (message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // Reset to null because LiveData redelivers its last value to a new observer,
                // which would show the same toast again.
                viewModel.errorMessage.setValue(null);
            }
        });
        viewModel.playlistSelected.observe(this, selected -> {
            if (Boolean.TRUE.equals(selected)) {
                // Cleared before navigating so that a redelivered true does not open the home
                // screen a second time.
                viewModel.playlistSelected.setValue(null);
                openHome();
            }
        });
        viewModel.noProfilesLeft.observe(this, none -> {
            if (Boolean.TRUE.equals(none)) {
                Intent intent = new Intent(this, AppIntroActivity.class);
                // CLEAR_TASK with NEW_TASK leaves the intro as the only activity, so Back cannot
                // return to a profile list that no longer has profiles.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so edits, additions and deletions made elsewhere show when the
        // user comes back.
        viewModel.loadProfiles();
    }

    private void chooseProfile(UserEntity user) {
        // The id is stored before the view model loads the playlists, whatever happens to that
        // load.
        profilePrefs.setLastProfileId(user.getUserId());
        viewModel.selectProfile(user);
    }

    /** The profile's active playlist becomes the session; a profile without one adds a playlist. */
    private void onPlaylistsLoaded(List<PlaylistEntity> list) {
        UserEntity user = viewModel.selectedProfile.getValue();
        // Playlists that arrive with no selected profile, or a null list, are ignored and leave
        // the playlists field unchanged.
        if (list == null || user == null) {
            return;
        }
        playlists = list;
        if (list.isEmpty()) {
            // This activity is not finished here, so Back from the intro returns to the profile
            // list.
            Intent intent = new Intent(this, AppIntroActivity.class);
            intent.putExtra("user_id", user.getUserId());
            intent.putExtra("skip_welcome_slide", true);
            startActivity(intent);
            return;
        }
        // Defaults to the first playlist, then takes the first active one. For [A inactive, B
        // active, C active] the result is B; for [A inactive, B inactive] it stays A and goes
        // through the branch below.
        PlaylistEntity chosen = list.get(0);
        for (PlaylistEntity playlist : list) {
            if (playlist.isActive()) {
                chosen = playlist;
                break;
            }
        }
        if (!chosen.isActive()) {
            // A profile whose playlists were all left inactive gets its first one back.
            PlaylistEntity first = chosen;
            // The DAO write runs on the executor, off the main thread. The entity is also marked
            // active so the k_2 task, run synchronously on that same thread, gets a playlist that
            // matches the database.
            viewModel.executor.execute(() -> {
                viewModel.playlistDao.setActiveForUser(user.getUserId(), first.getPlaylistId());
                first.setActive(true);
                new k_2(viewModel, user.getUserId(), first, 9).run();
            });
            return;
        }
        viewModel.executor.execute(new k_2(viewModel, user.getUserId(), chosen, 9));
    }

    private void openHome() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The result is set for any caller that started this screen for a result, before finish
        // delivers it.
        setResult(RESULT_OK);
        finish();
    }

    private void confirmDelete(UserEntity user) {
        // Deletion runs only from the positive button; the negative button has no listener and
        // only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_selection_delete_title)
                .setMessage(getString(R.string.profile_selection_delete_message, user.getName()))
                .setPositiveButton(R.string.btn_supprimer, (dialog, which) -> new UiTaskRunner(this, user, 14).run())
                .setNegativeButton(R.string.btn_annuler, null)
                .show();
    }

    private final class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
            // A plain holder is enough because every child view is looked up again in
            // onBindViewHolder.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserEntity user = users.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tvProfileName)).setText(user.getName());
            ImageView avatar = holder.itemView.findViewById(R.id.ivProfileAvatar);
            // The avatar string is a drawable name resolved at run time. getIdentifier returns 0
            // for an unknown name, and a null avatar is also mapped to 0; both cases show the
            // placeholder.
            int avatarId = user.getAvatar() == null ? 0
                    : getResources().getIdentifier(user.getAvatar(), "drawable", getPackageName());
            avatar.setImageResource(avatarId != 0 ? avatarId : R.drawable.ic_profile_placeholder);
            // Listeners are set again on every bind because holders are recycled, and each lambda
            // captures the user of this position.
            avatar.setOnClickListener(v -> chooseProfile(user));
            holder.itemView.findViewById(R.id.btnEditProfile).setOnClickListener(v -> {
                Intent intent = new Intent(ProfileSelectionActivity.this, AddEditProfileActivity.class);
                // The edit screen gets the profile's id; the add button starts the same activity
                // without it.
                intent.putExtra("user_id", user.getUserId());
                startActivity(intent);
            });
            holder.itemView.findViewById(R.id.btnDeleteProfile).setOnClickListener(v -> confirmDelete(user));
        }
    }
}
