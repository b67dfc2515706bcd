package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.ui.EntryState;
import app.ui.FavoritesLoadTask;
import app.ui.VisibilityTask;
import ui.SortRunnable;

/** Issue 15: what the settings change in groups and channels, as the homes' own loaders show it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChangesInHomesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The films home's groups, as its loader builds them. */
    private static List<String> filmGroups(FilmsActivity home, AppDatabase db) throws Exception {
        List<String> names = new ArrayList<>();
        for (GroupEntity g : TestApp.off(() -> home.loadGroups(db, "films"))) names.add(home.groupDisplayName(g));
        return names;
    }

    /** The settings' show/hide of groups (group visibility list). */
    private void setVisible(VodFixture data, boolean visible, long groupId) throws Exception {
        GroupVisibilityListFragment settings = new GroupVisibilityListFragment();
        settings.groupVisibilityDao = data.db.groupVisibilityDao();
        settings.lastRequestTime = data.userId;
        EntryState entry = new EntryState();
        entry.timestamp = groupId;
        ArrayList<EntryState> entries = new ArrayList<>(List.of(entry));
        TestApp.off(Executors.callable(new VisibilityTask(settings, entries, visible, app, false)));
    }

    private FilmsActivity filmsHome() throws Exception {
        return Robolectric.buildActivity(FilmsActivity.class,
                new Intent(app, FilmsActivity.class).putExtra("initialContentType", "films")).setup().get();
    }

    @Test
    public void aHiddenGroupLeavesTheFilmsHomeAndComesBackWhenShown() throws Exception {
        TestApp.reset();
        VodFixture data = new VodFixture(app);
        FilmsActivity home = filmsHome();
        assertEquals(List.of("Action"), filmGroups(home, data.db));
        setVisible(data, false, data.filmGroupId);
        assertEquals(List.of(), filmGroups(home, data.db));
        setVisible(data, true, data.filmGroupId);
        assertEquals(List.of("Action"), filmGroups(home, data.db));
    }

    @Test
    public void aRenamedGroupShowsItsNewName() throws Exception {
        TestApp.reset();
        VodFixture data = new VodFixture(app);
        FilmsActivity home = filmsHome();
        GroupListFragment settings = new GroupListFragment();
        settings.database = data.db;
        TestApp.off(Executors.callable(new FavoritesLoadTask(settings, data.filmGroupId, "Aventure", 0, 1)));
        assertEquals(List.of("Aventure"), filmGroups(home, data.db));
    }

    @Test
    public void reorderedChannelsKeepTheirOrderInTheLiveHome() throws Exception {
        LiveFixture data = new LiveFixture(app);
        ChannelVisibilityListFragment settings = new ChannelVisibilityListFragment();
        Bundle args = new Bundle();
        args.putLong("arg_group_id", data.newsGroupId);
        settings.setArguments(args);
        Robolectric.buildActivity(AppIntroActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, settings).commitNow();
        LiveFixture.await(() -> settings.channels.size() == 3);

        settings.moveChannel(0, 2); // Alpha moved below Gamma, as the remote's DOWN key does
        TestApp.off(Executors.callable(new SortRunnable(settings, true, null, 0)));
        List<String> order = new ArrayList<>(); // the live home's query of a group's channels
        for (ChaineTVEntity c : TestApp.off(() -> data.db.channelDao().findByGroup(data.playlistId, data.newsGroupId))) order.add(c.name);
        assertEquals(List.of("Beta TV", "Gamma TV", "Alpha TV"), order);
    }
}
