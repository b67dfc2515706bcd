package app.customgroups;

import android.app.Dialog;
import android.view.View;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;

import app.ui.EpisodeAdapter;

/**
 * Click listener shared by many screens; kind picks the action. 13: an episode row plays its
 * episode; 15: the film screen's exit dialog confirms (the app closes); 16: the film screen's
 * trailer button plays the TMDB trailer.
 */
public final class MultiClickListener implements View.OnClickListener {
    public final Object target;
    public final Object payload;
    public final int kind;
    public final Object extra;

    public MultiClickListener(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
        this.extra = null;
    }

    /** Kind 30: the preferences page's User-Agent presets fill the custom field. */
    public MultiClickListener(com.albevo.wave_iptv.PreferencesFragment fragment, app.util.TaggedDelegate delegate,
                              android.widget.EditText input) {
        this.target = fragment;
        this.payload = delegate;
        this.extra = input;
        this.kind = 30;
    }

    /** Kind 31: the preferences page's surface transition workaround is switched. */
    public MultiClickListener(com.albevo.wave_iptv.PreferencesFragment fragment, app.util.SettingsStore settings,
                              android.widget.ImageView icon) {
        this.target = fragment;
        this.payload = settings;
        this.extra = icon;
        this.kind = 31;
    }

    /** Kind 0: a group row of the live guide's group list. */
    public MultiClickListener(app.ui.AccentGroupViewHolder holder, app.ui.ChannelGroupAdapter adapter) {
        this(adapter, holder, 0);
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                // The live guide's group list: the clicked group becomes the selection and is opened.
                app.ui.ChannelGroupAdapter adapter = (app.ui.ChannelGroupAdapter) target;
                int position = ((app.ui.AccentGroupViewHolder) payload).getBindingAdapterPosition();
                if (position < 0 || position >= adapter.getGroups().size()) break;
                long groupId = adapter.getGroups().get(position).getId();
                adapter.setSelectedGroup(groupId);
                adapter.getOnGroupSelected().invoke(groupId);
                break;
            }
            case 2: {
                // A row of the custom-group content grid: the adapter's click runs for its item.
                app.ui.adapter.MixedItemAdapter adapter = (app.ui.adapter.MixedItemAdapter) target;
                app.ui.adapter.ChannelRow row = (app.ui.adapter.ChannelRow) payload;
                if (adapter.getCallback() != null) adapter.getCallback().invoke(row);
                else if (adapter.getOnContentClick() != null) adapter.getOnContentClick().invoke(row);
                break;
            }
            case 8: {
                // A group tab of the channel visibility screen: its channels are shown.
                app.ui.SelectionListAdapter adapter = (app.ui.SelectionListAdapter) target;
                int position = ((app.ui.TabViewHolder) payload).getBindingAdapterPosition();
                if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    ((com.albevo.wave_iptv.ChannelVisibilityManagementFragment) adapter.getListener()).selectTab(position, false);
                }
                break;
            }
            case 7: {
                // A channel of the live player's navigator: it becomes the selection and plays.
                app.ui.ChannelNavigatorAdapter adapter = (app.ui.ChannelNavigatorAdapter) target;
                int position = ((androidx.recyclerview.widget.RecyclerView.ViewHolder) payload).getBindingAdapterPosition();
                com.albevo.wave_iptv.ChaineTVEntity channel = adapter.getChannel(position);
                if (channel == null) break;
                adapter.setSelectedPosition(position);
                adapter.activity.switchToChannel(channel);
                // Its group becomes the selected one, as a group chosen in the live home: the navigator reopens on it.
                app.session.SessionManager2.getInstance(adapter.activity).saveSelectedGroupId(adapter.activity.getActivePlaylistId(), adapter.activity.currentGroupId);
                break;
            }
            case 9: {
                // A day of the live player's date strip: its programmes are shown.
                com.albevo.wave_iptv.VideoPlayerActivity_TV activity = (com.albevo.wave_iptv.VideoPlayerActivity_TV) target;
                java.time.LocalDate day = (java.time.LocalDate) payload;
                if (activity.dateAdapter != null) activity.dateAdapter.setSelectedDate(day);
                activity.selectedDate = org.threeten.bp.LocalDate.of(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
                if (activity.currentChannel != null) activity.loadProgramsForDate(activity.currentChannel, activity.selectedDate);
                break;
            }
            case 24: {
                // A group of the live player's navigator: its channels are loaded.
                app.ui.GroupNavigatorAdapter adapter = (app.ui.GroupNavigatorAdapter) target;
                int position = ((androidx.recyclerview.widget.RecyclerView.ViewHolder) payload).getBindingAdapterPosition();
                if (position < 0 || position >= adapter.getItemCount()) break;
                adapter.setSelectedPosition(position);
                adapter.playerActivity.loadChannelsForGroup(adapter.getCurrentList().get(position).getId());
                break;
            }
            case 13: {
                EpisodeAdapter adapter = (EpisodeAdapter) target;
                if (adapter.callback != null) adapter.callback.onEpisodeClick((EpisodeEntity) payload);
                break;
            }
            case 15: {
                ((Dialog) payload).dismiss();
                ((FilmDetailsActivity) target).finishAffinity();
                break;
            }
            case 19: {
                // The global search's exit dialog confirmed.
                ((Dialog) payload).dismiss();
                ((GlobalSearchActivity) target).finishAffinity();
                break;
            }
            case 16:
                ((FilmDetailsActivity) target).playTrailer((String) payload);
                break;
            case 26: {
                // Per-playlist schedule dialog: the playlist name ticks its checkbox.
                android.widget.CheckBox checkBox = (android.widget.CheckBox) payload;
                checkBox.setChecked(!checkBox.isChecked());
                break;
            }
            case 29: {
                // Preferences: the watched-movie badge is switched (premium only).
                com.albevo.wave_iptv.PreferencesFragment fragment = (com.albevo.wave_iptv.PreferencesFragment) target;
                if (!fragment.isPremium) {
                    fragment.showPremiumRequired(fragment.getString(com.oscar.flix.R.string.settings_watched_badge));
                    break;
                }
                android.content.SharedPreferences prefs = fragment.requireContext().getApplicationContext()
                        .getSharedPreferences("IPTVPrefs", android.content.Context.MODE_PRIVATE);
                boolean enabled = !prefs.getBoolean("watched_movies_badge_enabled", false);
                prefs.edit().putBoolean("watched_movies_badge_enabled", enabled).apply();
                com.albevo.wave_iptv.PreferencesFragment.setImageVisible((android.widget.ImageView) payload, enabled);
                break;
            }
            case 30: {
                com.albevo.wave_iptv.PreferencesFragment fragment = (com.albevo.wave_iptv.PreferencesFragment) target;
                android.widget.EditText input = (android.widget.EditText) extra;
                String[] presets = fragment.getResources().getStringArray(com.oscar.flix.R.array.settings_user_agent_presets);
                new androidx.appcompat.app.AlertDialog.Builder(fragment.requireContext(), com.oscar.flix.R.style.AlertDialogTheme)
                        .setItems(presets, (dialog, which) -> {
                            input.setText(presets[which]);
                            input.setSelection(presets[which].length());
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            }
            case 31: {
                com.albevo.wave_iptv.PreferencesFragment fragment = (com.albevo.wave_iptv.PreferencesFragment) target;
                if (!fragment.isPremium) {
                    fragment.showPremiumRequired(fragment.getString(com.oscar.flix.R.string.settings_surface_workaround));
                    break;
                }
                android.content.SharedPreferences prefs = (android.content.SharedPreferences) ((app.util.SettingsStore) payload).prefs;
                boolean enabled = !prefs.getBoolean("force_surface_workaround", false);
                prefs.edit().putBoolean("force_surface_workaround", enabled).apply();
                com.albevo.wave_iptv.PreferencesFragment.setImageVisible((android.widget.ImageView) extra, enabled);
                break;
            }
            default:
                break;
        }
    }
}
