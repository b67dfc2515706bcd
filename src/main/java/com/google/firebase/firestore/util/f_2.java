/*
 * One class serving five callback interfaces, with the type code a choosing what each callback
 * does. The failure and success listeners log cleanup outcomes, the RxJava consumer and action log
 * or only read a static field, and onResultClick, which never reads a, opens or plays a chosen
 * global search result. Every callback that reads a tests specific codes and sends all other codes
 * to a final default, so an unexpected code takes that default rather than failing.
 */
package com.google.firebase.firestore.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import callbacks.ResultListener;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import app.session.SessionManager2;
import app.ui.SearchResult;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.SerieDetailsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;

public final class f_2 implements Consumer, Action, OnSuccessListener, OnFailureListener, ResultListener {
    /**
     * Each callback reads only the codes it tests and treats the rest as its default.
     */
    public final int a;

    public f_2(int type) {
        a = type;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception exc) {
        int type = a;
        // Codes 14 and 21 log a plain cleanup failure; any other code logs the reactivation
        // message under ConnectionMenuSlideFragment.
        if (type == 14) {
            Log.e("QRConnectionFragment", "Failed to cleanup Firebase entry", exc);
            return;
        }

        if (type == 21) {
            Log.e("ConnectionMenuSlideFragment", "Failed to cleanup Firebase entry", exc);
            return;
        }

        Log.e("ConnectionMenuSlideFragment", "Failed to clean previous Firebase entry for reactivation", exc);
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // The cast accepts null or a Void; any other result type throws ClassCastException before
        // logging.
        Void result = (Void) obj;
        int type = a;
        if (type == 13) {
            Log.d("QRConnectionFragment", "Firebase entry cleaned up");
            return;
        }
        if (type == 20) {
            Log.d("ConnectionMenuSlideFragment", "Firebase entry cleaned up");
            return;
        }

        Log.d("ConnectionMenuSlideFragment", "Previous Firebase entry cleaned for reactivation");
    }

    @Override
    public final void accept(Object obj) {
        int type = a;
        // Codes 8 and 9 only cast the value and read GlobalSearchActivity.sentinelValue; every
        // other code treats the value as a Throwable and logs it.
        if (type == 8) {
            Serializable serializable = (Serializable) obj;
            int searchValue = GlobalSearchActivity.sentinelValue;
        } else if (type != 9) {
            Throwable error = (Throwable) obj;
            int loadingValue = M3ULoadingActivity.sentinelValue;
            Log.e("M3ULoadingActivity", "Erreur lors de la v\u00e9rification de la session/base de donn\u00e9es", error);
        } else {
            Throwable throwable = (Throwable) obj;
            int searchValue = GlobalSearchActivity.sentinelValue;
        }
    }

    @Override
    public final void run() {
        int type = a;
        // Code 11 only reads M3ULoadingActivity.sentinelValue; code 18 and any other code log a
        // success message that differs only in the step named.
        if (type == 11) {
            int loadingValue = M3ULoadingActivity.sentinelValue;
        } else if (type != 18) {
            String[] entries = AppIntroActivity.ENTRIES;
            Log.d("AppIntroActivity", "navigateToNextScreen RxJava - succ\u00e8s");
        } else {
            String[] entries = AppIntroActivity.ENTRIES;
            Log.d("AppIntroActivity", "showContentSummaryDialog RxJava - succ\u00e8s");
        }
    }

    /**
     * Type 10: a global search result was chosen. A film or a series opens its details, a channel
     * (or a programme's channel) plays.
     */
    @Override
    public final void onResultClick(View view, Object result) {
        SearchResult chosen = (SearchResult) result;
        // The view must belong to a GlobalSearchActivity; any other context makes this cast throw
        // ClassCastException.
        GlobalSearchActivity activity = (GlobalSearchActivity) view.getContext();
        // Both ids are read from the session once, before any branch, and are captured by the
        // background lookups below.
        long userId = SessionManager2.getInstance(activity).getUserId();
        long playlistId = SessionManager2.getInstance(activity).getPlaylistId();
        Intent intent;
        // The item's runtime class picks the target: film, series, channel and programme are
        // tested in that order, and any other item is ignored without starting anything.
        if (chosen.item instanceof FilmEntity) {
            FilmEntity film = (FilmEntity) chosen.item;
            intent = new Intent(activity, FilmDetailsActivity.class);
            // Passed as a Parcelable, so FilmEntity must implement it or this cast throws.
            intent.putExtra("selected_film", (Parcelable) film);
            intent.putExtra("filmId", film.id);
        } else if (chosen.item instanceof SerieEntity) {
            SerieEntity serie = (SerieEntity) chosen.item;
            intent = new Intent(activity, SerieDetailsActivity.class);
            intent.putExtra("selected_serie", serie);
            intent.putExtra("serieId", serie.id);
        } else if (chosen.item instanceof ChaineTVEntity) {
            ChaineTVEntity channel = (ChaineTVEntity) chosen.item;
            intent = new Intent(activity, VideoPlayerActivity_TV.class);
            intent.putExtra("videoUrl", channel.programTitle); // column urlStream; streamUrl holds the logo
            intent.putExtra("channelId", channel.channelId);
            intent.putExtra("channelName", channel.getDisplayName());
        } else if (chosen.item instanceof EPGEntity) {
            // The programme's channel, found by its tvg id off the main thread, plays as a channel
            // result does.
            EPGEntity programme = (EPGEntity) chosen.item;
            // The lookup is scoped to the session's user and playlist and keyed by the programme's
            // channelKey.
            activity.searchExecutor.execute(() -> {
                ChaineTVEntity channel = AppDatabase.getInstance(activity).channelDao()
                        .getChannelByTvgId(userId, playlistId, programme.channelKey);
                // The adapter is touched only on the UI thread; when no channel matches, the click
                // ends silently.
                if (channel != null) activity.runOnUiThread(() -> activity.resultsAdapter.playChannel(channel, programme));
            });
            // Returns before the user and playlist extras below, which only a film, series or
            // channel intent receives.
            return;
        } else {
            return;
        }
        intent.putExtra("userId", userId);
        intent.putExtra("playlistId", playlistId);
        // A channel needs no playlist details, so it starts at once on the calling thread.
        if (chosen.item instanceof ChaineTVEntity) {
            activity.startActivity(intent);
            return;
        }
        // A film or a series gets the server URL, user name and password of an "id" playlist, as the
        // films home and SerieLoadTask pass them; the playlist is read off the main thread.
        activity.searchExecutor.execute(() -> {
            PlaylistEntity playlist = AppDatabase.getInstance(activity).playlistDao().getPlaylistById(playlistId);
            // A missing playlist, or one of another type, leaves the intent without credentials,
            // yet it still starts.
            if (playlist != null && "id".equals(playlist.getType())) {
                intent.putExtra("serverUrl", playlist.getServerUrl());
                intent.putExtra("username", playlist.getUsername());
                intent.putExtra("password", playlist.getPassword());
            }
            // Started on the UI thread, after the extras have been added on the executor thread.
            activity.runOnUiThread(() -> activity.startActivity(intent));
        });
    }
}
