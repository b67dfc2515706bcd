package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ui.ChannelHistoryManager;

/** Live player (issue 9): plays the channel's stream, zaps through its group, keeps the history. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    @Test
    public void playsTheStreamZapsThroughTheGroupAndKeepsTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveFixture data = new LiveFixture(app);
        Intent intent = new Intent(app, VideoPlayerActivity_TV.class)
                .putExtra("videoUrl", LiveFixture.BASE + "12.ts").putExtra("channelId", "12")
                .putExtra("channelName", "Beta TV").putExtra("groupId", data.newsGroupId);
        ActivityController<VideoPlayerActivity_TV> controller = Robolectric.buildActivity(VideoPlayerActivity_TV.class, intent).setup();
        VideoPlayerActivity_TV player = controller.get();
        assertEquals(LiveFixture.BASE + "12.ts", playing(player));
        LiveFixture.await(() -> player.currentChannel != null);
        assertEquals(12, player.currentChannel.channelId);

        zap(player, KeyEvent.KEYCODE_DPAD_UP, 13);
        zap(player, KeyEvent.KEYCODE_DPAD_UP, 11);      // the group wraps around
        zap(player, KeyEvent.KEYCODE_DPAD_DOWN, 13);
        player.switchToPreviousChannel();
        LiveFixture.await(() -> player.currentChannel.channelId == 12);
        assertEquals(LiveFixture.BASE + "12.ts", playing(player));

        LiveFixture.await(() -> !ChannelHistoryManager.Companion.getInstance(app).getRecentChannels().isEmpty());
        assertEquals(12, ChannelHistoryManager.Companion.getInstance(app).getRecentChannels().get(0).channelId);
        controller.pause().stop().destroy();
    }

    private static void zap(VideoPlayerActivity_TV player, int key, int expectedId) throws Exception {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        LiveFixture.await(() -> player.currentChannel.channelId == expectedId);
        assertEquals(expectedId, player.currentChannel.channelId);
        assertEquals(LiveFixture.BASE + expectedId + ".ts", playing(player));
    }

    private static String playing(VideoPlayerActivity_TV player) {
        assertTrue(player.player.getCurrentMediaItem() != null);
        return player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
