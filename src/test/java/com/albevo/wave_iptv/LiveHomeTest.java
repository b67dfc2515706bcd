package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.k2;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.GroupEntity;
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

import app.ui.EmptySession;
import app.ui.GroupCountCache;
import app.ui.SimpleChannel;
import app.util.AppUtils;

/**
 * Issues 8 and 16: the live TV home shows the groups, their channels and programmes, favourites, custom groups, and plays a channel.
 * Issue 29: the older guide screen (EPGGuideActivity) lists each channel's programmes and shows a focused programme.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LiveFixture data;
    private ActivityController<MainActivity2> controller;

    @Before
    public void data() throws Exception {
        data = new LiveFixture(app);
    }

    /** Starts the live home and waits until the guide shows a non-empty list of channels. */
    private EpgFragment open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        EpgFragment guide = controller.get().getEpgFragment();
        awaitShown(guide);
        return guide;
    }

    private static void awaitShown(EpgFragment guide) throws Exception {
        TestApp.await(() -> guide.getState() == EmptySession.INSTANCE && !guide.getCurrentChannels().isEmpty());
        TestApp.await(() -> !cells(guide.requireView(), new ArrayList<>()).isEmpty());
    }

    private static List<String> channelNames(EpgFragment guide) {
        List<String> names = new ArrayList<>();
        for (SimpleChannel c : guide.getCurrentChannels()) names.add(c.getName().toString());
        return names;
    }

    /** The programme cells the guide has laid out. */
    private static List<ProgramGuideItemView> cells(View view, List<ProgramGuideItemView> found) {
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
        throw new AssertionError("no cell " + title);
    }

    /** Clicks a group in the guide's group list and waits for its channels. */
    private static void pickGroup(EpgFragment guide, String name, String firstChannel) throws Exception {
        List<GroupEntity> groups = guide.groupAdapter.getGroups();
        int position = 0;
        while (!name.equals(guide.groupDisplayName(groups.get(position)))) position++;
        RecyclerView list = guide.categoryRecyclerView;
        list.scrollToPosition(position);
        int at = position;
        TestApp.await(() -> list.findViewHolderForAdapterPosition(at) != null);
        press(list.findViewHolderForAdapterPosition(position).itemView, false);
        TestApp.await(() -> !guide.getCurrentChannels().isEmpty() && firstChannel.equals(channelNames(guide).get(0)));
        awaitShown(guide);
    }

    /** A remote's press: the view takes the focus, then is clicked (long, for the favourite). */
    private static void press(View view, boolean longPress) {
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
        assertEquals(List.of("Alpha Now", "Beta Now"), airing(guide));

        pickGroup(guide, "Sport", "Delta Sport");
        assertEquals(List.of("Delta Sport"), channelNames(guide));
        assertTrue(airing(guide).isEmpty());

        pickGroup(guide, "News", "Alpha TV");
        press(guide.requireView().findViewById(R.id.programguide_day_filter), false);
        RecyclerView days = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recycler_view);
        TestApp.await(() -> days.getChildCount() > 0);
        ArrayList<View> found = new ArrayList<>();
        days.findViewsWithText(found, app.getString(R.string.programguide_day_tomorrow), View.FIND_VIEWS_WITH_TEXT);
        View day = found.get(0);
        while (day.getParent() != days) day = (View) day.getParent();
        press(day, false);
        TestApp.await(() -> guide.getCurrentDate().equals(LocalDate.now().plusDays(1)) && airing(guide).isEmpty());
        assertEquals(LocalDate.now().plusDays(1), guide.getCurrentDate());
        assertEquals(List.of("Alpha TV", "Beta TV", "Gamma TV"), channelNames(guide));
        assertTrue(airing(guide).isEmpty());
        for (ProgramGuideItemView cell : cells(guide.requireView(), new ArrayList<>()))
            assertEquals(null, cell.getSchedule().getTitle());
    }

    @Test
    public void choosingAProgrammeStartsTheLivePlayerWithTheChannelStream() throws Exception {
        EpgFragment guide = open();
        press(cell(guide, "Beta Now"), false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity_TV.class.getName(), started.getComponent().getClassName());
        assertEquals(LiveFixture.BASE + "12.ts", started.getStringExtra("videoUrl"));
        assertEquals("12", started.getStringExtra("channelId"));
        assertEquals(data.newsGroupId, started.getLongExtra("groupId", -1));
    }

    @Test
    public void favouriteIsPremiumAndSurvivesARestart() throws Exception {
        EpgFragment guide = open();
        press(cell(guide, "Beta Now"), true);
        TestApp.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());

        press(guide.requireView().findViewById(R.id.epg_tab_favorites), false);   // a free user
        View root = controller.get().getWindow().getDecorView();
        assertEquals(app.getString(R.string.premium_feature_required, app.getString(R.string.favoris)),
                ((TextView) root.findViewById(R.id.premiumOverlayMessage)).getText().toString());
        root.findViewById(R.id.premiumOverlayClose).performClick();
        press(guide.requireView().findViewById(R.id.epg_action_button), false);     // its other way in
        assertEquals(app.getString(R.string.premium_feature_required, app.getString(R.string.favoris)),
                ((TextView) root.findViewById(R.id.premiumOverlayMessage)).getText().toString());
        root.findViewById(R.id.premiumOverlayClose).performClick();
        assertEquals("Alpha TV", channelNames(guide).get(0));

        app.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE).edit()   // paid, by this test alone
                .putBoolean("remotePremiumActive", true).putBoolean("isLifetimePremium", true).commit();
        press(guide.requireView().findViewById(R.id.epg_tab_favorites), false);
        TestApp.await(() -> channelNames(guide).equals(List.of("Beta TV")));
        assertEquals(List.of("Beta TV"), channelNames(guide));

        controller.pause().stop().destroy();
        TestApp.reset();
        GroupCountCache.INSTANCE.invalidate();   // a fresh process holds no counts
        EpgFragment again = open();
        TestApp.await(() -> channelNames(again).equals(List.of("Beta TV")));
        assertEquals(List.of("Beta TV"), channelNames(again));
        assertEquals(app.getString(R.string.favoris), again.groupDisplayName(again.groupAdapter.getGroups().get(0)));
    }

    @Test
    public void liveCustomGroupShowsWithItsChannels() throws Exception {
        k2 repository = new k2(data.db, 2);
        LiveFixture.off(() -> {
            long id = repository.insertGroup("Mine", "LIVE", data.userId, data.playlistId, null).id;
            return repository.saveGroupChannel(id, data.userId, data.playlistId, "LIVE", 13)
                    && repository.saveGroupChannel(id, data.userId, data.playlistId, "LIVE", 21);
        });
        EpgFragment guide = open();
        pickGroup(guide, "Mine", "Gamma TV");
        assertEquals(List.of("Gamma TV", "Delta Sport"), channelNames(guide));
    }

    @Test
    public void olderGuideListsEachChannelsProgrammesAndShowsTheFocusedOne() throws Exception {
        EPGGuideActivity guide = Robolectric.buildActivity(EPGGuideActivity.class).setup().get();
        List<String> rows = new ArrayList<>();   // one row a channel key, in key order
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
        assertEquals(List.of("Alpha Now", "Beta Before|Beta Now", "", ""), rows);
        assertEquals(data.airingFrom / 1000, EPGGuideActivity.timelineStart.getTime() / 1000);   // an hour after the earliest start

        ArrayList<View> found = new ArrayList<>();
        guide.channelList.findViewsWithText(found, "Beta Now", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).requestFocus();
        SimpleDateFormat time = new SimpleDateFormat(AppUtils.getTimeFormatPattern(guide), Locale.getDefault());
        assertEquals("Beta Now", ((TextView) guide.findViewById(R.id.tvProgramName)).getText().toString());
        assertEquals(time.format(new Date(data.airingFrom)) + " - " + time.format(new Date(data.airingTo)),
                ((TextView) guide.findViewById(R.id.tvProgramTime)).getText().toString());
        assertEquals("About Beta Now", ((TextView) guide.findViewById(R.id.tvProgramDescription)).getText().toString());
    }
}
