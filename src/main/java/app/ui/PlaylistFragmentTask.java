/*
 * Runs one of several playlist-fragment jobs picked by action code. Code 0 is the loading job. It
 * reads the playlist and user ids from the session, counts channels, films and series for that
 * pair, caches the playlist in a static field, and posts the counts back through the fragment's
 * handler. Codes 5, 6 and 7 are the follow-ups it posts when an id is missing or a step throws.
 * The other codes update expiration, status and loading views, and most of them are guarded by
 * isAdded so that a detached fragment is left alone.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.session.SessionManager2;
import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.PlaylistGeneralFragment;

public final class PlaylistFragmentTask implements Runnable {
    public final int action; public final PlaylistGeneralFragment fragment;
    public PlaylistFragmentTask(PlaylistGeneralFragment fragment, int action) { this.action = action; this.fragment = fragment; }
    @Override public final void run() {
        switch (action) {
            case 0: {
                PlaylistGeneralFragment fragment = this.fragment;
                // Any exception from the session or database calls is turned into code 7, which
                // clears countsLoading and hides the counts progress.
                try {
                    // On a detached fragment or a missing context, the static countsLoading flag
                    // is cleared before returning so that it does not stay set after this aborted
                    // load.
                    if (!fragment.isAdded()) { PlaylistGeneralFragment.countsLoading = false; return; } Context context = fragment.getContext();
                    if (context == null) { PlaylistGeneralFragment.countsLoading = false; return; } AppDatabase database = AppDatabase.getInstance(context);
                    long primaryId = SessionManager2.getInstance(fragment.requireContext()).getPlaylistId();
                    // A playlist id of -1 is treated as missing. Code 5 is posted, which shows all
                    // four counts as zero, and no query runs.
                    if (primaryId == -1) {
                        Handler handler = fragment.handler; if (handler != null) handler.post(new PlaylistFragmentTask(fragment, 5)); return;
                    } long secondaryId = SessionManager2.getInstance(fragment.requireContext()).getUserId(); if (secondaryId == -1) {
                        Handler handler = fragment.handler; if (handler != null) handler.post(new PlaylistFragmentTask(fragment, 6)); return;
                    } int valueY_CHL = database.channelDao().count(secondaryId, primaryId); int valueY_VOD = database.filmDao().count(secondaryId, primaryId);
                    // The playlist is stored in a static field, so it is shared by every fragment
                    // instance rather than held by this one.
                    int valueY_SER = database.serieDao().count(secondaryId, primaryId); PlaylistGeneralFragment.currentPlaylist = database.playlistDao().getPlaylistById(primaryId); Handler handler = fragment.handler;
                    if (handler != null) handler.post(new PlaylistNavigationTask(fragment, valueY_CHL, valueY_VOD, valueY_SER, 1));
                } catch (Exception e) { fragment.handler.post(new PlaylistFragmentTask(fragment, 7)); } break;
            }
            // Code 1 clears the static expirationLoading flag even when the fragment is detached;
            // only the account refresh is skipped.
            case 1: { PlaylistGeneralFragment fragment = this.fragment; if (fragment.isAdded()) fragment.refreshAccountInfo(); PlaylistGeneralFragment.expirationLoading = false; break; }
            // Code 2 shows the expiration error text and an unknown status, and hides the
            // progress. Each view is null-checked on its own.
            case 2: { PlaylistGeneralFragment fragment = this.fragment; if (fragment.isAdded()) { if (fragment.expirationText != null) {
                    fragment.expirationText.setText(fragment.getString(R.string.btn_erreur_lors_du_chargement_de_la_date_dexpiration)); fragment.expirationText.setVisibility(View.VISIBLE);
                } if (fragment.expirationProgress != null) fragment.expirationProgress.setVisibility(View.GONE); fragment.setStatusText(fragment.getString(R.string.ui_statut_inconnu)); } PlaylistGeneralFragment.expirationLoading = false; break; }
            case 3: { PlaylistGeneralFragment fragment = this.fragment; if (fragment.isAdded() && fragment.loadingOverlay != null) fragment.loadingOverlay.setVisibility(View.GONE); break; }
            // Code 4 records a failed check: an error status in colour #F44336, the N/A and failed
            // texts, and the current timestamp as the check time.
            case 4: { PlaylistGeneralFragment fragment = this.fragment; if (!fragment.isAdded()) return; fragment.setStatus(fragment.getString(R.string.text_erreur), "#F44336");
                fragment.expirationValueText.setText(fragment.getString(R.string.text_na)); fragment.connectionValueText.setText(fragment.getString(R.string.text_echec));
                fragment.checkedAtText.setText(fragment.currentTimestamp()); break; }
            // Codes 5 and 6 call showCounts without an isAdded check.
            case 5: this.fragment.showCounts(0, 0, 0, 0); break;
            case 6: this.fragment.showCounts(0, 0, 0, 0); break;
            // The default branch, which the failed load reaches through code 7, always clears
            // countsLoading. It hides the progress only when the view exists and the fragment is
            // attached.
            default: { PlaylistGeneralFragment fragment = this.fragment; PlaylistGeneralFragment.countsLoading = false; if (fragment.countsProgress != null && fragment.isAdded()) fragment.countsProgress.setVisibility(View.GONE); break; }
        }
    } }
