/*
 * Shows the program guide: a preview player at the top, a horizontal timeline of half-hour labels
 * and a vertical channel list whose scrolling is tied to the timeline by one listener added to
 * both. onCreate sets up the player, the lists and their empty adapters, then starts EpgLoadTask,
 * and the static updateTimeline replaces the timeline labels for a given time span. A handler runs
 * the indicator updater from onResume until onPause removes it, and the player is paused in
 * onPause and released in onDestroy. showProgramInfo fills the detail text for one entry.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.EpgLoadTask;
import androidx.emoji2.text.l_2;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import app.ui.adapter.EpgDisplayHelper;

import app.ui.GroupTimelineAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;
import app.util.PlaybackDeviceQuirks;

public class EPGGuideActivity extends BaseActivity {

    /**
     * Static, so the last built timeline's start is shared by every instance. It holds the start
     * as given, which may be earlier than the first slot label.
     */
    public static Date timelineStart;
    public ExoPlayer player;
    public PlayerView playerView;
    public androidx.recyclerview.widget.RecyclerView channelList;
    public EpgDisplayHelper epgAdapter;

    public final android.os.Handler indicatorHandler = new android.os.Handler();
    public final androidx.leanback.app.p_2 indicatorUpdater =
            new androidx.leanback.app.p_2(this,12);

    /**
     * Construit la liste des créneaux de 30 minutes entre deux instants et l'affiche dans la timeline.
     */
    public static void updateTimeline(EPGGuideActivity activity, long startMillis, long endMillis) {
        ArrayList<String> slots = new ArrayList<>();
        // A span whose start is after its end yields no labels, yet the start is still recorded
        // and an empty adapter still replaces the old one.
        if (startMillis <= endMillis) {
            Calendar current = Calendar.getInstance();
            current.setTimeInMillis(startMillis);
            // Arrondir à l'heure pleine suivante
            if (current.get(Calendar.MINUTE) != 0) {
                current.add(Calendar.HOUR, 1);
                current.set(Calendar.MINUTE, 0);
            }
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(endMillis);
            SimpleDateFormat timeFormat = new SimpleDateFormat(AppUtils.getTimeFormatPattern(activity), Locale.getDefault());
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
            // The end is inclusive: from 22:45 to 01:00, with zero seconds, the loop emits 23:00,
            // 23:30, the day-prefixed 00:00, 00:30 and 01:00, five labels.
            while (!current.after(end)) {
                String label = timeFormat.format(current.getTime());
                // Afficher la date au passage de minuit
                if (label.equals("00:00")) {
                    slots.add(dayFormat.format(current.getTime()) + " " + label);
                } else {
                    slots.add(label);
                }
                current.add(Calendar.MINUTE, 30);
            }
        }
        timelineStart = new Date(startMillis);
        RecyclerView timeline = activity.findViewById(R.id.rvTimeline);
        timeline.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        timeline.setAdapter(new GroupTimelineAdapter(slots, activity));
        // Queued on the timeline's message queue, so it runs after the new adapter and layout
        // manager are in place.
        timeline.post(new l_2(activity, slots, timeline, 21));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_guide);

        // Initialisation du lecteur ExoPlayer
        playerView = findViewById(R.id.player_view_epg);
        String videoUrl = this.getString(R.string.str0a43);
        // Applied before the player is built, so the device workaround is in effect when ExoPlayer
        // is created.
        PlaybackDeviceQuirks.applyDeviceWorkaround(this);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        // Without a non-empty URL the player gets no media item, and onResume then skips play.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            MediaItem mediaItem = MediaItem.fromUri(videoUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        }

        // The same view as timelineRecyclerView below; both look up rvTimeline.
        final androidx.recyclerview.widget.RecyclerView timeline = findViewById(R.id.rvTimeline);

        // Lier les défilements de timeline et de channelList
        androidx.recyclerview.widget.RecyclerView timelineRecyclerView = findViewById(R.id.rvTimeline);
        androidx.recyclerview.widget.RecyclerView channelListRecyclerView = findViewById(R.id.rvChannelList);

        java.util.ArrayList<RecyclerView> viewsToSync = new java.util.ArrayList<>();
        viewsToSync.add(timelineRecyclerView);
        viewsToSync.add(channelListRecyclerView);

        final androidx.leanback.app.h_2 scrollSynchronizer = new androidx.leanback.app.h_2();
        scrollSynchronizer.b = viewsToSync;

        for (RecyclerView view : viewsToSync) {
           view.addOnScrollListener(scrollSynchronizer);
        }

        // Initialiser la channelList
        channelList = findViewById(R.id.rvChannelList);
        androidx.recyclerview.widget.LinearLayoutManager channelLayoutManager = new androidx.recyclerview.widget.LinearLayoutManager(this);
        channelList.setLayoutManager(channelLayoutManager);
        epgAdapter = new EpgDisplayHelper(this);
        channelList.setAdapter(epgAdapter);

        timeline.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Initialiser avec une liste vide, la vraie liste sera chargée par la tâche asynchrone
        timeline.setAdapter(new GroupTimelineAdapter(new ArrayList<>(), this));

        // Lancer le chargement initial des données EPG
        new EpgLoadTask(this).execute(new Void[0]);


    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Removing the callbacks stops the updater while the screen is paused; onResume posts it
        // again.
        indicatorHandler.removeCallbacks(indicatorUpdater);
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();



        // Initialiser la position de l'indicateur visuel une seule fois
        Calendar initCal = Calendar.getInstance();
        int currentHour = initCal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = initCal.get(Calendar.MINUTE);
        float CELL_WIDTH_PX = 200f;
        // At 200 px per 15 minutes each minute is about 13.33 px, so at 14:45 the offset is 15 ×
        // 13.33 + 200 = 400 px, and at 14:00 or 14:30 it is 200 px, one cell width.
        float PIXELS_PER_MINUTE = CELL_WIDTH_PX / 15;
        float offsetPx = currentMinute % 30 * PIXELS_PER_MINUTE + CELL_WIDTH_PX;
        View timeIndicator = findViewById(R.id.currentTimeIndicator);
        if (timeIndicator != null) {
            // The cast requires the indicator's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeIndicator.getLayoutParams();
            params.setMargins((int) offsetPx, 0, 0, 0);
            timeIndicator.setLayoutParams(params);
        }
        indicatorHandler.post(indicatorUpdater);
        if (player != null && player.getMediaItemCount() > 0) {
            player.play();
        }
    }

    public final void showProgramInfo(EPGEntity program) {
        TextView name = findViewById(R.id.tvProgramName);
        TextView desc = findViewById(R.id.tvProgramDescription);
        TextView time = findViewById(R.id.tvProgramTime);
        name.setText(program.title);
        desc.setText(program.description);

        String startTimeStr = program.startTime; // Format yyyyMMddHHmmss Z
        String stopTimeStr = program.stopTime;   // Format yyyyMMddHHmmss Z
        String formattedTimeRange;

        // No zone is set here, unlike in isCurrentProgram; the offset in each string still fixes
        // the instant, and the display format then renders it in the device's default zone with
        // the pattern from AppUtils.
        SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault());
        SimpleDateFormat displayDateTimeFormat = new SimpleDateFormat(AppUtils.getTimeFormatPattern(this), Locale.getDefault());

        try {
            Date dateObjectStart = isoDateTimeFormat.parse(startTimeStr);
            Date dateObjectStop = isoDateTimeFormat.parse(stopTimeStr);

            String formattedFullStartTime = displayDateTimeFormat.format(dateObjectStart);
            String formattedFullStopTime = displayDateTimeFormat.format(dateObjectStop);

            formattedTimeRange = formattedFullStartTime + " - " + formattedFullStopTime;

        } catch (ParseException e) {
            e.printStackTrace();
            // If either string fails to parse, the whole range is replaced by the localized
            // unknown-times message.
            formattedTimeRange = getString(R.string.validation_horaires_inconnus); // Valeur par défaut en cas d'erreur
        }


        time.setText(formattedTimeRange);
    }

}
