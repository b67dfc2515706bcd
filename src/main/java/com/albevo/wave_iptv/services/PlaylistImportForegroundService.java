/*
 * Keeps the app running as a foreground service while a playlist import runs, driven by start
 * intents rather than binding. The first ACTION_START creates the low-importance channel and
 * promotes the service with an ongoing notification. Later ACTION_START intents only redraw that
 * notification with the playlist name from EXTRA_NAME. ACTION_STOP removes the notification and
 * stops the service, and a missing or unknown action also stops it. The foregroundStarted flag
 * tells a first start from a refresh, and buildNotification supplies the notification in both
 * cases.
 */
package com.albevo.wave_iptv.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

import com.oscar.flix.R;
import com.albevo.wave_iptv.MainActivity2;

import java.util.ArrayList;

/**
 * Foreground service kept running while a playlist import is in progress.
 *
 * Intent actions:
 *  - START_IMPORT_FOREGROUND  : promotes to foreground with an ongoing notification
 *  - STOP_IMPORT_FOREGROUND   : dismisses the notification and stops the service
 */
public class PlaylistImportForegroundService extends Service {

    public static final String ACTION_START   = "com.albevo.wave_iptv.action.START_IMPORT_FOREGROUND";
    public static final String ACTION_STOP    = "com.albevo.wave_iptv.action.STOP_IMPORT_FOREGROUND";
    public static final String EXTRA_NAME     = "extra_playlist_name";

    private static final String CHANNEL_ID = "playlist_import_channel";
    /**
     * startForeground and the later notify call use the same ID, so a refresh replaces the
     * foreground notification instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 16386;
    /**
     * FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later;
     * FLAG_UPDATE_CURRENT makes a rebuilt intent with the same request code replace the existing
     * one's extras.
     */
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * True from the first ACTION_START until ACTION_STOP; volatile so a write here is visible to
     * any thread that reads it.
     */
    public volatile boolean foregroundStarted = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        switch (intent.getAction()) {
            case ACTION_START:
                if (!foregroundStarted) {
                    String playlistName = intent.getStringExtra(EXTRA_NAME);
                    NotificationChannel ch = new NotificationChannel(
                            CHANNEL_ID,
                            getString(R.string.notification_playlist_import_channel_name),
                            NotificationManager.IMPORTANCE_LOW);
                    ch.setDescription(getString(R.string.notification_playlist_import_channel_desc));
                    NotificationManager channelManager = getSystemService(NotificationManager.class);
                    // The channel must exist before startForeground posts a notification on
                    // CHANNEL_ID.
                    if (channelManager != null) channelManager.createNotificationChannel(ch);
                    startForeground(NOTIFICATION_ID, buildNotification(playlistName));
                    foregroundStarted = true;
                    Log.d("PlaylistImportFG", "Foreground import service started");
                } else {
                    // Already in foreground — just refresh the notification text (e.g. different name)
                    String playlistName = intent.getStringExtra(EXTRA_NAME);
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(playlistName));
                }
                break;
            case ACTION_STOP:
                // Passing true removes the notification along with the foreground state; resetting
                // the flag lets a later ACTION_START promote the service again.
                stopForeground(true);
                stopSelf();
                foregroundStarted = false;
                break;
            default:
                Log.w("PlaylistImportFG", "Unknown action: " + intent.getAction());
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final Notification buildNotification(String playlistName) {
        String title = getString(R.string.notification_playlist_import_title);
        String text;
        // A blank name such as "  " falls back to the generic text, so only a real name is shown.
        if (playlistName != null && !playlistName.trim().isEmpty()) {
            text = getString(R.string.notification_playlist_import_text_named, playlistName);
        } else {
            text = getString(R.string.notification_playlist_import_text_generic);
        }

        Intent intent = new Intent(this, MainActivity2.class);

        // Build the back stack of parent activities for the content intent
        ArrayList<Intent> intents = new ArrayList<>();
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(getPackageManager());
        }
        if (component != null) {
            // Each parent is inserted at this fixed index, so the farthest ancestor ends up first:
            // if MainActivity2's declared parent is A and A's parent is B, the list becomes [B,
            // A], then [B, A, MainActivity2] after the add below.
            int insertAt = intents.size();
            try {
                for (Intent parent = NavUtils.getParentActivityIntent(this, component); parent != null;
                        parent = NavUtils.getParentActivityIntent(this, parent.getComponent())) {
                    intents.add(insertAt, parent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                throw new IllegalArgumentException(e);
            }
        }
        intents.add(intent);
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] intentArray = intents.toArray(new Intent[0]);
        // The root intent is copied and given NEW_TASK, CLEAR_TASK and TASK_ON_HOME, so tapping
        // the notification starts a fresh task over home instead of stacking on an existing one.
        intentArray[0] = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, intentArray, FLAGS, null);

        // Ongoing keeps the user from swiping the notification away during the import, and
        // alert-once keeps refreshes from making sound or vibration again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.app_logo)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
