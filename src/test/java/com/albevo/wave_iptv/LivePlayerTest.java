/*
 * Robolectric tests of the TV video player activity, each started by an intent carrying a stream
 * URL, a channel id and a group id built in start(). Keys are dispatched straight to the activity,
 * and TestApp.await polls for the asynchronous changes of channel, programme lists and overlay.
 * When the order of posted work matters, settle drains both the main looper and the player's
 * background executor. Channel ids come from LiveFixture: 11, 12 and 13 are Alpha, Beta and Gamma
 * in News, and 21 is Delta Sport. Each test destroys its controller at the end, and premium
 * features are opened with TestApp.paid before the start.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.leanback.widget.k2;

import app.session.SessionManager2;
import app.ui.ChannelEntry2;
import app.ui.ChannelHistoryManager;
import app.ui.ChannelPanel;
import app.ui.FavoritesPanelManager;

/**
 * Live player: plays the channel's stream, zaps through its group, keeps the history, shows the programme, opens catch-up, the favourites panel.
 * The navigator's programmes follow the zaps, a channel chosen in another group keeps its group, the title's number, catch-up's overlay, zapping in a custom group.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    /**
     * Passed to LiveFixture, used to build intents and read strings, and for the history
     * singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheStreamZapsThroughTheGroupAndKeepsTheHistory() throws Exception {
        // Starts on channel 12, Beta TV, in News.
        ActivityController<VideoPlayerActivity_TV> controller = start(new LiveFixture(app));
        VideoPlayerActivity_TV player = controller.get();
        assertEquals(LiveFixture.BASE + "12.ts", playing(player));
        TestApp.await(() -> player.currentChannel != null);
        assertEquals(12, player.currentChannel.channelId);

        zap(player, KeyEvent.KEYCODE_DPAD_UP, 13);
        // News holds 11, 12 and 13 in that order, so up from 13 wraps to 11 and down from 11 wraps
        // back to 13.
        zap(player, KeyEvent.KEYCODE_DPAD_UP, 11);      // the group wraps around
        zap(player, KeyEvent.KEYCODE_DPAD_DOWN, 13);
        // After 12→13→11→13 the expected channel is 12, the one before 13 in the group's order.
        player.switchToPreviousChannel();
        TestApp.await(() -> player.currentChannel.channelId == 12);
        assertEquals(LiveFixture.BASE + "12.ts", playing(player));

        TestApp.await(() -> !ChannelHistoryManager.Companion.getInstance(app).getRecentChannels().isEmpty());
        // The most recent history entry comes first in the list.
        assertEquals(12, ChannelHistoryManager.Companion.getInstance(app).getRecentChannels().get(0).channelId);
        controller.pause().stop().destroy();
    }

    @Test
    public void theOverlayShowsTheProgrammeAiringNowFromTheEpg() throws Exception {
        ActivityController<VideoPlayerActivity_TV> controller = start(new LiveFixture(app));
        VideoPlayerActivity_TV player = controller.get();
        overlayShows(player, "Beta Now");
        // Gamma TV has no programme in the guide, so the overlay shows the unavailable-programme
        // string.
        zap(player, KeyEvent.KEYCODE_DPAD_UP, 13);      // no programme in the guide
        overlayShows(player, app.getString(com.oscar.flix.R.string.programguide_unavailable_program));
        zap(player, KeyEvent.KEYCODE_DPAD_UP, 11);
        overlayShows(player, "Alpha Now");
        controller.pause().stop().destroy();
    }

    @Test
    public void aPastProgrammeOfACatchupChannelOpensItsTimeshiftUrl() throws Exception {
        LiveFixture data = new LiveFixture(app);
        ActivityController<VideoPlayerActivity_TV> controller = start(data);
        VideoPlayerActivity_TV player = controller.get();
        TestApp.await(() -> player.currentChannel != null);
        // Beta Before's start: airingFrom truncated to whole seconds, minus one hour; for example,
        // 7_200_500 ms gives 7_200_000 and then 3_600_000.
        long start = data.airingFrom / 1000 * 1000 - 3_600_000;
        // The guide, the day of the programme in its date strip, then the programme in its programme column.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        LocalDate day = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate();   // before 01:30, the day before
        pickDay(player, day);
        ChannelPanel programs = player.channelAdapter3;
        // Waits until the list belongs to channel 12 on that day, not to an earlier load.
        lists(programs, 12, day);
        TestApp.await(() -> player.categoryRecyclerView.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Beta Before", programs.getProgram(0).program.title);
        // Clicking the first programme of that list opens it as a catch-up.
        player.categoryRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The expected URL carries the start formatted as yyyy-MM-dd:HH-mm in the US locale and
        // the channel's ".ts" name.
        String minute = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(start));
        assertEquals("http://127.0.0.1:9/timeshift/u/p/60/" + minute + "/12.ts", playing(player));
        // The player records that it is in catch-up mode.
        assertTrue(player.catchupActive);
        controller.pause().stop().destroy();
    }

    @Test
    public void leftOnTheEmptyProgrammesOfADayShowsTheDayBefore() throws Exception {
        ActivityController<VideoPlayerActivity_TV> controller = start(new LiveFixture(app));
        VideoPlayerActivity_TV player = controller.get();
        TestApp.await(() -> player.currentChannel != null);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        LocalDate today = LocalDate.now();
        // Tomorrow has no guide data, so the programme list empties.
        pickDay(player, today.plusDays(1));              // nothing in the guide tomorrow
        TestApp.await(() -> player.channelAdapter3.getItemCount() == 0);
        player.categoryRecyclerView.requestFocus();      // the empty list holds the focus itself
        // Left on an empty list steps the date strip back one day, to today.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        TestApp.await(() -> player.channelAdapter3.getItemCount() > 0);
        assertEquals(today, player.dateAdapter.selectedDate);
        // The last programme of today's list for channel 12 is the one airing now.
        assertEquals("Beta Now", player.channelAdapter3.getProgram(player.channelAdapter3.getItemCount() - 1).program.title);
        TestApp.await(() -> !player.navigatorVisible);  // the day's follow-up task closes the channel browser, not the guide
        assertTrue(player.isProgramGuideVisible());
        controller.pause().stop().destroy();
    }

    @Test
    public void aCatchupOpenedFromTheLiveHomeShowsTheReplayedProgramme() throws Exception {
        LiveFixture data = new LiveFixture(app);
        // The same past programme the catch-up test opens from the guide.
        long start = data.airingFrom / 1000 * 1000 - 3_600_000;
        // The extras the live home gives a past programme of a catch-up channel.
        Intent intent = new Intent(app, VideoPlayerActivity_TV.class).putExtra("channelId", "12").putExtra("groupId", data.newsGroupId)
                .putExtra("videoUrl", VideoPlayerActivity_TV.buildTimeshiftUrl(LiveFixture.BASE + "12.ts", start, data.airingFrom))
                .putExtra("catchupStart", start).putExtra("catchupEnd", data.airingFrom);
        ActivityController<VideoPlayerActivity_TV> controller = Robolectric.buildActivity(VideoPlayerActivity_TV.class, intent).setup();
        // The overlay names the replayed programme rather than the one airing now.
        overlayShows(controller.get(), "Beta Before");
        controller.pause().stop().destroy();
    }

    @Test
    public void theNavigatorShowsTheGroupsAndTheChosenGroupsChannelsAndPlaysTheChosenOne() throws Exception {
        ActivityController<VideoPlayerActivity_TV> controller = start(new LiveFixture(app));
        VideoPlayerActivity_TV player = controller.get();
        TestApp.await(() -> player.currentChannel != null);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The navigator holds two groups, and News's three channels are listed.
        TestApp.await(() -> player.groupAdapter.getItemCount() == 2 && player.channelAdapter2.getItemCount() == 3);
        assertEquals("Sport", player.groupAdapter.getCurrentList().get(1).getOriginalName());
        assertEquals("Beta TV", row(player.channelListView, 1).getDisplayName());
        player.channelListView.findViewHolderForAdapterPosition(1).itemView.requestFocus();   // a resting focus: its programmes
        // The programme list follows the focused row, Beta TV, channel 12, for today.
        lists(player.epgAdapter, 12, LocalDate.now());
        assertEquals("Beta Now", player.epgAdapter.getProgram(player.epgAdapter.getItemCount() - 1).program.title);

        TestApp.await(() -> player.channelList.findViewHolderForAdapterPosition(1) != null);
        player.channelList.findViewHolderForAdapterPosition(1).itemView.performClick();      // Sport
        // Sport has one channel.
        TestApp.await(() -> player.channelAdapter2.getItemCount() == 1);
        assertEquals("Delta Sport", row(player.channelListView, 0).getDisplayName());
        player.channelListView.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.await(() -> player.currentChannel.channelId == 21);
        // Clicking a channel in another group plays it.
        assertEquals(LiveFixture.BASE + "21.ts", playing(player));
        controller.pause().stop().destroy();
    }

    @Test
    public void theFavouritesButtonOfTheControlsSlidesInTheFavouriteChannels() throws Exception {
        LiveFixture data = new LiveFixture(app);
        LiveFixture.off(() -> {
            // Marks Gamma TV, channel 13, as a favourite before the player starts.
            data.db.channelDao().setFavorite(data.userId, 13, data.playlistId, true);
            return null;
        });
        // The panel is behind the premium gate: a paid user, set by this test alone.
        TestApp.paid(app);
        ActivityController<VideoPlayerActivity_TV> controller = start(data);
        VideoPlayerActivity_TV player = controller.get();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));  // over the overlay: the controls
        TestApp.await(() -> player.playerView.isControllerFullyVisible());
        assertTrue(player.playerView.isControllerFullyVisible());
        // The favourites button appears among the player controls.
        player.findViewById(com.oscar.flix.R.id.btnFavorites).performClick();

        // The favourites panel is held in the activity's audioOffsetController field and is cast
        // here.
        FavoritesPanelManager panel = (FavoritesPanelManager) player.audioOffsetController;
        TestApp.await(() -> panel.isVisible() && panel.adapter.getItemCount() == 2);  // the clear-all row, then the channels
        assertEquals(View.VISIBLE, panel.getPanelView().getVisibility());
        // unwrapChannels drops the clear-all row and returns the channel entries, so index 0 is
        // the first favourite; the raw List cast is needed because the adapter's list holds the
        // mixed row type.
        List<ChannelEntry2> favourites = FavoritesPanelManager.unwrapChannels((List) panel.adapter.getCurrentList());
        assertEquals("Gamma TV", favourites.get(0).channel.name);
        controller.pause().stop().destroy();
    }

    @Test
    public void theNavigatorListsTheProgrammesOfTheChannelZappedTo() throws Exception {
        ActivityController<VideoPlayerActivity_TV> controller = start(new LiveFixture(app));
        VideoPlayerActivity_TV player = controller.get();
        lists(player.epgAdapter, 12, LocalDate.now());
        // Down from 12 goes to 11.
        zap(player, KeyEvent.KEYCODE_DPAD_DOWN, 11);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        lists(player.epgAdapter, 11, LocalDate.now());
        assertEquals("Alpha Now", player.epgAdapter.getProgram(0).program.title);
        // Both the navigator's list and the guide's list follow the zap to Alpha TV.
        assertEquals("Alpha Now", player.channelAdapter3.getProgram(0).program.title);
        controller.pause().stop().destroy();
    }

    @Test
    public void aChannelChosenInAnotherGroupKeepsThatGroupSelectedForZapping() throws Exception {
        LiveFixture data = new LiveFixture(app);
        // Saves News as the playlist's selected group, the state in which the player starts.
        SessionManager2.getInstance(app).saveSelectedGroupId(data.playlistId, data.newsGroupId);   // as the live home leaves it
        ActivityController<VideoPlayerActivity_TV> controller = start(data);
        VideoPlayerActivity_TV player = controller.get();
        TestApp.await(() -> player.currentChannel != null);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        TestApp.await(() -> player.channelList.findViewHolderForAdapterPosition(1) != null);
        player.channelList.findViewHolderForAdapterPosition(1).itemView.requestFocus();   // focus rests on Sport
        TestApp.await(() -> player.channelAdapter2.getItemCount() == 1);
        assertEquals("Delta Sport", row(player.channelListView, 0).getDisplayName());
        player.channelListView.findViewHolderForAdapterPosition(0).itemView.requestFocus();   // then on Delta Sport
        settle(player, 2000);   // the focus tasks (500 ms) have run
        player.channelListView.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.await(() -> player.currentChannel.channelId == 21);
        assertEquals(21, player.currentChannel.channelId);
        // Sport is at position 1 in the group list and becomes the group for zapping.
        assertEquals(1, player.groupAdapter.selectedPosition);
        assertEquals(data.sportGroupId, player.currentGroupId);

        player.closeNavigationPanel();    // opened again, the navigator is on Sport, which zapping goes through
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // A short settle lets the reopened navigator restore its selection before the checks.
        settle(player, 100);
        assertEquals(1, player.groupAdapter.selectedPosition);
        assertEquals(data.sportGroupId, player.currentGroupId);
        controller.pause().stop().destroy();
    }

    @Test
    public void theTitleNumbersTheChannelByItsPlaceInTheGroupAsNumberZappingCountsIt() throws Exception {
        ActivityController<VideoPlayerActivity_TV> controller = start(new LiveFixture(app));
        VideoPlayerActivity_TV player = controller.get();
        // The title numbers Beta TV 2 by its place in News: Alpha 1, Beta 2, Gamma 3.
        TestApp.await(() -> "2. Beta TV".equals(player.channelInfoText.getText().toString()));
        assertEquals("2. Beta TV", player.channelInfoText.getText().toString());
        // The digit 3 jumps to the third channel of the group, Gamma TV, channel 13.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        TestApp.await(() -> player.currentChannel.channelId == 13);
        assertEquals("3. Gamma TV", player.channelInfoText.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void zappingInACustomGroupGoesThroughItsChannels() throws Exception {
        LiveFixture data = new LiveFixture(app);
        k2 repository = new k2(data.db, 2);
        // off returns the block's value, here the new group's id.
        long mine = LiveFixture.off(() -> {
            long id = repository.insertGroup("Mine", "LIVE", data.userId, data.playlistId, null).id;
            repository.saveGroupChannel(id, data.userId, data.playlistId, "LIVE", 13);
            repository.saveGroupChannel(id, data.userId, data.playlistId, "LIVE", 21);
            return id;
        });
        // Custom groups are premium: a paid user, set by this test alone.
        TestApp.paid(app);
        // Starts inside the custom group on channel 13; with only 13 and 21 in it, up goes to 21
        // and then wraps back to 13.
        ActivityController<VideoPlayerActivity_TV> controller = start(mine, 13);
        VideoPlayerActivity_TV player = controller.get();
        TestApp.await(() -> player.currentChannel != null);
        zap(player, KeyEvent.KEYCODE_DPAD_UP, 21);
        zap(player, KeyEvent.KEYCODE_DPAD_UP, 13);
        controller.pause().stop().destroy();
    }

    private ActivityController<VideoPlayerActivity_TV> start(LiveFixture data) {
        // The default start: Beta TV, channel 12, in News.
        return start(data.newsGroupId, 12);
    }

    private ActivityController<VideoPlayerActivity_TV> start(long groupId, int channelId) {
        Intent intent = new Intent(app, VideoPlayerActivity_TV.class)
                .putExtra("videoUrl", LiveFixture.BASE + channelId + ".ts").putExtra("channelId", String.valueOf(channelId))
                .putExtra("groupId", groupId);
        return Robolectric.buildActivity(VideoPlayerActivity_TV.class, intent).setup();
    }

    /** Runs the main looper [ms] on, then what the player's background thread queued meanwhile. */
    private static void settle(VideoPlayerActivity_TV player, long ms) throws Exception {
        // idleFor runs main-looper tasks that fall due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // get() blocks until the no-op submitted to the background executor has run.
        player.backgroundExecutor.submit(() -> null).get();
        // Then runs what that background work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The navigator's channel at [position], once its row is laid out. */
    private static ChaineTVEntity row(androidx.recyclerview.widget.RecyclerView channels, int position) throws Exception {
        TestApp.await(() -> channels.findViewHolderForAdapterPosition(position) != null);
        // The navigator's adapter is read through its own type to get the channel at that row.
        return ((app.ui.ChannelNavigatorAdapter) channels.getAdapter()).getChannel(position);
    }

    private static void pickDay(VideoPlayerActivity_TV player, LocalDate day) throws Exception {
        // The date strip is searched by date, and the click waits until that row is laid out.
        int row = player.dateAdapter.indexOfDate(day);
        TestApp.await(() -> player.dateScrollView.findViewHolderForAdapterPosition(row) != null);
        player.dateScrollView.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Waits for [programs] to hold the programmes of [channelId] on [day], not an earlier channel's or day's. */
    private static void lists(app.ui.ProgramListAdapter programs, int channelId, LocalDate day) throws Exception {
        // Both the channel and the date must match, because the adapter still shows the previous
        // channel or day until its reload ends.
        TestApp.await(() -> programs.selectedChannel != null && programs.selectedChannel.channelId == channelId && day.equals(programs.selectedDate));
    }

    private static void overlayShows(VideoPlayerActivity_TV player, String title) throws Exception {
        TestApp.await(() -> title.equals(player.infoTextView.getText().toString()));
        assertEquals(title, player.infoTextView.getText().toString());
    }

    private static void zap(VideoPlayerActivity_TV player, int key, int expectedId) throws Exception {
        // A full press and release, as a remote sends it.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // The channel changes asynchronously, so the test waits for it before checking the stream.
        TestApp.await(() -> player.currentChannel.channelId == expectedId);
        assertEquals(expectedId, player.currentChannel.channelId);
        assertEquals(LiveFixture.BASE + expectedId + ".ts", playing(player));
    }

    private static String playing(VideoPlayerActivity_TV player) {
        // Fails with an assertion, not an exception, if nothing has been handed to the player yet.
        assertTrue(player.player.getCurrentMediaItem() != null);
        return player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
