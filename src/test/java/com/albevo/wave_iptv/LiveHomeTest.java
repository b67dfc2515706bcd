/*
 * Robolectric tests of the live TV home activity on a landscape TV-sized screen, driven through
 * its guide fragment with data seeded fresh by LiveFixture before each test. Helpers walk the view
 * tree for programme cells and imitate remote presses (focus, then click or long click) on groups,
 * days and cells. TestApp.await polls for each asynchronous load before anything is asserted.
 * Tests that need extra database rows write them inside LiveFixture.off before calling open().
 * Premium behaviour is reached through TestApp.paid. The last test starts the standalone
 * EPGGuideActivity instead of the home.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.widget.k2;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.GroupLockEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.oscar.flix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.data.GroupCacheStore;
import app.net.ProviderStandIn;
import app.ui.ChannelSchedule;
import app.ui.ContentState;
import app.ui.GroupCountCache;
import app.ui.SimpleChannel;
import app.util.AppUtils;

/**
 * The live TV home shows the groups, their channels and programmes, favourites, custom groups, and plays a channel.
 * Another day's programmes, a locked group's PIN, group counts after an update and a custom group's count.
 * The older guide screen (EPGGuideActivity) lists each channel's programmes and shows a focused programme.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveHomeTest {
    /**
     * Used for string lookups, as LiveFixture's context, and through shadowOf to read the
     * activities the guide starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the database and the ids and times the assertions compare against, so tests never
     * hard-code them.
     */
    private LiveFixture data;
    /**
     * Set only by open(), so it stays null until a test opens the home; the favourites test uses
     * it to reach the window's decor view and to destroy the activity.
     */
    private ActivityController<MainActivity2> controller;

    @Before
    public void data() throws Exception {
        // A new fixture for every test.
        data = new LiveFixture(app);
    }

    /** Starts the live home and waits until the guide shows a non-empty list of channels. */
    private EpgFragment open() throws Exception {
        // setup() takes the activity through create, start and resume before the guide fragment is
        // read from it.
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        EpgFragment guide = controller.get().getEpgFragment();
        awaitShown(guide);
        return guide;
    }

    private static void awaitShown(EpgFragment guide) throws Exception {
        // Waits in two stages: first for the fragment's content state and a non-empty channel
        // list, then for at least one laid-out cell. Channels can be known before the
        // RecyclerViews have laid out any cells, and cell lookups would then find nothing.
        TestApp.await(() -> guide.getState() == ContentState.INSTANCE && !guide.getCurrentChannels().isEmpty());
        TestApp.await(() -> !cells(guide.requireView(), new ArrayList<>()).isEmpty());
    }

    private static List<String> channelNames(EpgFragment guide) {
        List<String> names = new ArrayList<>();
        // toString turns each name into a plain String so the list compares equal to List.of(...).
        for (SimpleChannel c : guide.getCurrentChannels()) names.add(c.getName().toString());
        return names;
    }

    /** The programme cells the guide has laid out. */
    private static List<ProgramGuideItemView> cells(View view, List<ProgramGuideItemView> found) {
        // Depth-first walk: a cell is collected but never searched inside, so results come in
        // view-tree order, which is the order airing() reports.
        if (view instanceof ProgramGuideItemView) found.add((ProgramGuideItemView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cells(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Titles of the cells marked as airing now. */
    private static List<String> airing(EpgFragment guide) {
        List<String> titles = new ArrayList<>();
        for (ProgramGuideItemView cell : cells(guide.requireView(), new ArrayList<>()))
            if (cell.isActivated()) titles.add(cell.getSchedule().getTitle());
        return titles;
    }

    private static ProgramGuideItemView cell(EpgFragment guide, String title) {
        for (ProgramGuideItemView cell : cells(guide.requireView(), new ArrayList<>()))
            if (cell.getSchedule() != null && title.equals(cell.getSchedule().getTitle())) return cell;
        // Fails with the missing title, so a test that presses an absent programme names it.
        throw new AssertionError("no cell " + title);
    }

    /** Clicks a group in the guide's group list and waits for its channels. */
    private static void pickGroup(EpgFragment guide, String name, String firstChannel) throws Exception {
        // A short press; the group list reacts to a click, not a long click.
        press(groupRow(guide, name), false);
        // Waiting on the first channel's name matters because the previous group's list is also
        // non-empty; for example, switching from News to Sport waits until "Delta Sport" heads the
        // list.
        TestApp.await(() -> !guide.getCurrentChannels().isEmpty() && firstChannel.equals(channelNames(guide).get(0)));
        awaitShown(guide);
    }

    /** The row of a group in the guide's group list. */
    private static View groupRow(EpgFragment guide, String name) throws InterruptedException {
        List<GroupEntity> groups = guide.groupAdapter.getGroups();
        int position = 0;
        while (!name.equals(guide.groupDisplayName(groups.get(position)))) position++;
        RecyclerView list = guide.categoryRecyclerView;
        // A RecyclerView binds holders only for rows it has laid out, so the row is scrolled into
        // view first, or the lookup below would return null.
        list.scrollToPosition(position);
        // The lambda needs an effectively final copy, because position changes in the loop above.
        int at = position;
        TestApp.await(() -> list.findViewHolderForAdapterPosition(at) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The count the group list shows beside a group. */
    private static String count(EpgFragment guide, String name) {
        try {
            return ((TextView) groupRow(guide, name).findViewById(R.id.tvGroupCount)).getText().toString();
        } catch (InterruptedException e) {
            // Rethrown unchecked so count can be called inside await conditions and plain
            // expressions alike.
            throw new IllegalStateException(e);
        }
    }

    /** Chooses a day in the guide's day filter and waits for it. */
    private static void pickDay(EpgFragment guide, int label, LocalDate date) throws Exception {
        // Pressing the day filter opens a dialog, and its day list is read from the newest dialog.
        press(guide.requireView().findViewById(R.id.programguide_day_filter), false);
        RecyclerView days = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recycler_view);
        TestApp.await(() -> days.getChildCount() > 0);
        ArrayList<View> found = new ArrayList<>();
        // Matches the localized label, e.g. the string for tomorrow, then climbs from the matching
        // text view to the recycler's direct child, which is the row that takes the click.
        days.findViewsWithText(found, guide.getString(label), View.FIND_VIEWS_WITH_TEXT);
        View day = found.get(0);
        while (day.getParent() != days) day = (View) day.getParent();
        press(day, false);
        // Both the fragment's date and the schedule's selected date must equal the chosen day, or
        // the assertions could read rows from the previous day.
        TestApp.await(() -> guide.getCurrentDate().equals(date) && guide.getProgramManager().getSelectedDate().equals(date));
    }

    /** A remote's press: the view takes the focus, then is clicked (long, for the favourite). */
    private static void press(View view, boolean longPress) {
        // Focus comes first, as it does with a remote, where the view that is clicked is always
        // the focused one.
        view.requestFocus();
        if (longPress) view.performLongClick(); else view.performClick();
    }

    @Test
    public void guideShowsGroupsChannelsAndTodaysProgrammesByGroupAndDay() throws Exception {
        EpgFragment guide = open();
        List<String> groups = new ArrayList<>();
        for (GroupEntity g : guide.groupAdapter.getGroups()) groups.add(guide.groupDisplayName(g));
        assertEquals(List.of("News", "Sport"), groups);
        assertEquals(List.of("Alpha TV", "Beta TV", "Gamma TV"), channelNames(guide));
        // Alpha TV and Beta TV have a programme airing now; Gamma TV has none.
        assertEquals(List.of("Alpha Now", "Beta Now"), airing(guide));

        pickGroup(guide, "Sport", "Delta Sport");
        assertEquals(List.of("Delta Sport"), channelNames(guide));
        // Delta Sport has no programme airing now, so no cell is activated.
        assertTrue(airing(guide).isEmpty());

        pickGroup(guide, "News", "Alpha TV");
        pickDay(guide, R.string.programguide_day_tomorrow, LocalDate.now().plusDays(1));
        // Cells from today can stay on screen briefly after the day changes, so the test waits for
        // them to go.
        TestApp.await(() -> airing(guide).isEmpty());
        assertEquals(List.of("Alpha TV", "Beta TV", "Gamma TV"), channelNames(guide));
        assertTrue(airing(guide).isEmpty());
        for (ProgramGuideItemView cell : cells(guide.requireView(), new ArrayList<>()))
            assertEquals(null, cell.getSchedule().getTitle());

        // Another day: that day's programmes, in rows that begin with the timeline's day.
        long yesterday = LocalDate.now().minusDays(1).atStartOfDay(guide.getZoneId()).toInstant().toEpochMilli();
        LiveFixture.off(() -> {
            // 36_000_000 ms is 10 h and 39_600_000 ms is 11 h, so the imported programme runs from
            // 10:00 to 11:00 yesterday on channel "alpha".
            AppUtils.importEpgEntries(data.db, List.of(data.program("alpha", "Alpha Yesterday", yesterday + 36_000_000, yesterday + 39_600_000)), false, false);
            return null;
        });
        pickDay(guide, R.string.programguide_day_yesterday, LocalDate.now().minusDays(1));
        ChannelSchedule schedule = guide.getProgramManager();
        // The timeline of a chosen day begins at that day's midnight.
        assertEquals(yesterday, schedule.getStartTime());
        // "11" is Alpha TV's channel key; the index found at 10:00 yesterday leads to the imported
        // programme.
        assertEquals("Alpha Yesterday", schedule.programAt(schedule.programIndexAt(yesterday + 36_000_000, "11"), "11").getTitle());
        pickDay(guide, R.string.programguide_day_today, LocalDate.now());
        // Back on today, the test waits until both airing cells return before it checks the
        // timeline.
        TestApp.await(() -> airing(guide).size() == 2);
        assertEquals(data.dayStart, schedule.getStartTime());
        assertEquals(List.of("Alpha Now", "Beta Now"), airing(guide));
    }

    @Test
    public void choosingAProgrammeStartsTheLivePlayerWithTheChannelStream() throws Exception {
        EpgFragment guide = open();
        press(cell(guide, "Beta Now"), false);
        // Pops the intent the press started, so a later call would return the next one.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity_TV.class.getName(), started.getComponent().getClassName());
        // The stream URL is the fixture base followed by the channel id and ".ts"; the id travels
        // as a String and the group as a long.
        assertEquals(LiveFixture.BASE + "12.ts", started.getStringExtra("videoUrl"));
        assertEquals("12", started.getStringExtra("channelId"));
        assertEquals(data.newsGroupId, started.getLongExtra("groupId", -1));
    }

    @Test
    public void favouriteIsPremiumAndSurvivesARestart() throws Exception {
        EpgFragment guide = open();
        // A long press on a cell adds its channel to the favourites and confirms this with a
        // toast.
        press(cell(guide, "Beta Now"), true);
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());

        // For a free user the favourites tab opens the premium overlay instead of the list.
        press(guide.requireView().findViewById(R.id.epg_tab_favorites), false);   // a free user
        View root = controller.get().getWindow().getDecorView();
        assertEquals(app.getString(R.string.premium_feature_required, app.getString(R.string.favoris)),
                ((TextView) root.findViewById(R.id.premiumOverlayMessage)).getText().toString());
        root.findViewById(R.id.premiumOverlayClose).performClick();
        // The action button is a second way into favourites and is gated the same way.
        press(guide.requireView().findViewById(R.id.epg_action_button), false);     // its other way in
        assertEquals(app.getString(R.string.premium_feature_required, app.getString(R.string.favoris)),
                ((TextView) root.findViewById(R.id.premiumOverlayMessage)).getText().toString());
        root.findViewById(R.id.premiumOverlayClose).performClick();
        // Closing the overlay leaves the guide on News.
        assertEquals("Alpha TV", channelNames(guide).get(0));

        TestApp.paid(app);   // paid, by this test alone
        press(guide.requireView().findViewById(R.id.epg_tab_favorites), false);
        // Once paid, the favourites tab lists only the channel long-pressed above.
        TestApp.await(() -> channelNames(guide).equals(List.of("Beta TV")));
        assertEquals(List.of("Beta TV"), channelNames(guide));

        // The activity is torn down and TestApp reset, so the reopened home must read the
        // favourite back from stored data.
        controller.pause().stop().destroy();
        TestApp.reset();
        GroupCountCache.INSTANCE.invalidate();   // a fresh process holds no counts
        EpgFragment again = open();
        TestApp.await(() -> channelNames(again).equals(List.of("Beta TV")));
        assertEquals(List.of("Beta TV"), channelNames(again));
        // The reopened home starts on the favourites group, first in its group list.
        assertEquals(app.getString(R.string.favoris), again.groupDisplayName(again.groupAdapter.getGroups().get(0)));
    }

    @Test
    public void liveCustomGroupShowsWithItsChannels() throws Exception {
        k2 repository = new k2(data.db, 2);
        LiveFixture.off(() -> {
            // Creates the group "Mine" for the fixture's user and playlist and adds channels 13
            // and 21; with &&, the second add runs only if the first returned true.
            long id = repository.insertGroup("Mine", "LIVE", data.userId, data.playlistId, null).id;
            return repository.saveGroupChannel(id, data.userId, data.playlistId, "LIVE", 13)
                    && repository.saveGroupChannel(id, data.userId, data.playlistId, "LIVE", 21);
        });
        TestApp.paid(app);   // paid, by this test alone
        EpgFragment guide = open();
        // The count appears asynchronously, so the test waits until it reads "2" for the two added
        // channels.
        TestApp.await(() -> count(guide, "Mine").equals("2"));
        assertEquals("2", count(guide, "Mine"));
        pickGroup(guide, "Mine", "Gamma TV");
        assertEquals(List.of("Gamma TV", "Delta Sport"), channelNames(guide));
    }

    @Test
    public void aLockedGroupAsksForThePinRefusesAWrongOneAndOpensWithTheRightOne() throws Exception {
        LiveFixture.off(() -> {
            // The PIN is stored hashed with GroupCacheStore.hashPin, active and tied to the
            // fixture's user; a lock row marks the Sport group locked.
            ParentalCodeEntity code = new ParentalCodeEntity();   // as the settings' PIN creation and group lock save them
            code.setUserId(data.userId);
            code.setPinCode(GroupCacheStore.hashPin("4321"));
            code.setActive(true);
            data.db.parentalCodeDao().insert(code);
            data.db.groupLockDao().upsert(new GroupLockEntity(data.userId, data.playlistId, data.sportGroupId, true));
            return null;
        });
        EpgFragment guide = open();
        // Pressing the locked group opens the PIN dialog instead of loading its channels.
        press(groupRow(guide, "Sport"), false);
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GroupChangesInHomesTest.enterPin(dialog, "1111");
        // After a wrong PIN the dialog stays open and the guide stays on News.
        assertTrue(dialog.isShowing());
        assertEquals(List.of("Alpha TV", "Beta TV", "Gamma TV"), channelNames(guide));
        GroupChangesInHomesTest.enterPin(dialog, "4321");
        TestApp.await(() -> channelNames(guide).equals(List.of("Delta Sport")));
        assertEquals(List.of("Delta Sport"), channelNames(guide));
    }

    @Test
    public void anUpdateThatEndsShowsTheNewGroupsAndTheirCounts() throws Exception {
        EpgFragment guide = open();
        // News starts with the fixture's three channels.
        TestApp.await(() -> count(guide, "News").equals("3"));
        assertEquals("3", count(guide, "News"));
        try (ProviderStandIn provider = new ProviderStandIn("stubs/provider/data")) {   // the provider now serves this playlist
            LiveFixture.off(() -> {
                PlaylistEntity p = data.db.playlistDao().getPlaylistById(data.playlistId);
                p.type = "id"; p.serverUrl = provider.url; p.username = "demo"; p.password = "secret";
                data.db.playlistDao().updatePlaylist(p);
                return null;
            });
            // The service is created and given the auto-update intent directly (flags 0, start id
            // 1) instead of being started by the system.
            Robolectric.buildService(UpdateService.class, new Intent("START_AUTO_UPDATE")).create().startCommand(0, 1);
            // Polls for up to 120000 ms, sleeping 100 ms between passes and idling the main looper
            // on each so that posted UI work runs; it stops as soon as News shows 2.
            for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
                // The count is read only while groupAdapter is set.
                if (guide.groupAdapter != null && count(guide, "News").equals("2")) break;
            }
        }
        // Checked after the loop, so a timeout fails here with the last count shown.
        assertEquals("2", count(guide, "News"));   // Demo News and World Report replace the three
    }

    @Test
    public void olderGuideListsEachChannelsProgrammesAndShowsTheFocusedOne() throws Exception {
        // The older guide is started on its own, without the home activity.
        EPGGuideActivity guide = Robolectric.buildActivity(EPGGuideActivity.class).setup().get();
        List<String> rows = new ArrayList<>();   // one row a channel key, in key order
        // The rows are rebuilt on each poll, after being cleared, until there are four and the
        // second holds two titles joined by "|".
        TestApp.await(() -> {
            rows.clear();
            for (int i = 0; i < guide.channelList.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) guide.channelList.getChildAt(i);
                List<String> titles = new ArrayList<>();
                for (int j = 0; j < row.getChildCount(); j++) titles.add(((TextView) row.getChildAt(j)).getText().toString());
                rows.add(String.join("|", titles));
            }
            return rows.size() == 4 && rows.get(1).contains("|");
        });
        // Alpha has one programme, Beta two, and the remaining two channels none, so their rows
        // join to empty strings.
        assertEquals(List.of("Alpha Now", "Beta Before|Beta Now", "", ""), rows);
        long earliest = data.airingFrom - 3_600_000;   // Beta Before's start
        // The timeline starts on the hour of the earliest programme: for example, an earliest
        // start of 5_400_000 ms gives 5_400_000 − 1_800_000 = 3_600_000.
        assertEquals(earliest - earliest % 3_600_000, EPGGuideActivity.timelineStart.getTime());   // the earliest start's hour

        ArrayList<View> found = new ArrayList<>();
        guide.channelList.findViewsWithText(found, "Beta Now", View.FIND_VIEWS_WITH_TEXT);
        // Focusing a programme's view fills the detail panel with its name, times and description.
        found.get(0).requestFocus();
        // The expected times use the pattern the app reports and the default locale, joined by " -
        // ".
        SimpleDateFormat time = new SimpleDateFormat(AppUtils.getTimeFormatPattern(guide), Locale.getDefault());
        assertEquals("Beta Now", ((TextView) guide.findViewById(R.id.tvProgramName)).getText().toString());
        assertEquals(time.format(new Date(data.airingFrom)) + " - " + time.format(new Date(data.airingTo)),
                ((TextView) guide.findViewById(R.id.tvProgramTime)).getText().toString());
        assertEquals("About Beta Now", ((TextView) guide.findViewById(R.id.tvProgramDescription)).getText().toString());
    }
}
