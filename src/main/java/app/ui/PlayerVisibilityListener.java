/*
 * Passes player control visibility changes to the hosting activity, with kind choosing which
 * activity type the BaseActivity is cast to, so a mismatch throws ClassCastException. For the
 * phone player, visible calls toggleControls and anything else hides the controls. For the TV
 * player, the overlay text views follow the controls' visibility, and the overlay info is
 * refreshed or hidden. When the controls appear, the replay and live buttons are also refreshed
 * and D-pad focus around the EPG button is rewired, with its left neighbour chosen by priority and
 * EPG linked to Settings.
 */
package app.ui;

import app.text.LogMessageBuilder;
import android.view.View;

import com.oscar.flix.R;

/**
 * Écouteur de visibilité des contrôles du lecteur.
 * Paramètre 'kind' : 0 = VideoPlayerActivity, autre = VideoPlayerActivity_TV
 */
public final class PlayerVisibilityListener implements androidx.media3.ui.PlayerControlView.VisibilityListener {

    public final int kind;
    public final com.albevo.wave_iptv.BaseActivity activity;

    public PlayerVisibilityListener(com.albevo.wave_iptv.BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onVisibilityChange(int visibility) {
        switch (kind) {
            case 0: {
                com.albevo.wave_iptv.VideoPlayerActivity act =
                        (com.albevo.wave_iptv.VideoPlayerActivity) activity;
                if (visibility == View.VISIBLE) {
                    act.toggleControls();
                } else {
                    act.hideControls();
                }
                break;
            }
            default: {
                com.albevo.wave_iptv.VideoPlayerActivity_TV act =
                        (com.albevo.wave_iptv.VideoPlayerActivity_TV) activity;
                // Any value other than VISIBLE counts as hidden, and hidden overlay views become
                // GONE, so they give up their layout space.
                boolean isVisible = (visibility == View.VISIBLE);
                if (act.channelInfoText != null) {
                    act.channelInfoText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
                if (act.dateTimeView != null) {
                    act.dateTimeView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
                if (act.infoTitleView != null) {
                    act.infoTitleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
                if (isVisible) {
                    act.updateOverlayInfo();
                    // The loading view is told the controls appeared only while it is itself
                    // showing.
                    if (act.loadingView != null && act.loadingView.getVisibility() == View.VISIBLE) {
                        act.loadingView.onControlsShown();
                    }
                } else {
                    act.hideOverlayInfo();
                }
                // Focus rewiring runs only when the controls become visible.
                if (visibility == View.VISIBLE) {
                    act.updateReplayButtonVisibility();
                    act.updateLiveButtonVisibility();

                    View btnEPG = null;
                    View rootView = act.playerView;
                    if (rootView != null) {
                        btnEPG = rootView.findViewById(R.id.btnEPG);
                    }
                    if (btnEPG != null) {
                        View liveBtn = rootView != null ? rootView.findViewById(R.id.btn_live) : null;
                        View ffwdBtn = rootView != null ? rootView.findViewById(R.id.exo_ffwd) : null;
                        View ppBtn = rootView != null ? rootView.findViewById(R.id.exo_play_pause) : null;

                        // These reset the defaults on every show: live leads right to EPG,
                        // fast-forward has no right neighbour, and play/pause leads to
                        // fast-forward. The chosen target below then overrides its own right link.
                        if (liveBtn != null) {
                            liveBtn.setNextFocusRightId(R.id.btnEPG);
                        }
                        if (ffwdBtn != null) {
                            ffwdBtn.setNextFocusRightId(View.NO_ID);
                        }
                        if (ppBtn != null) {
                            ppBtn.setNextFocusRightId(R.id.exo_ffwd);
                        }

                        View target = null;
                        // Priority is live, then fast-forward, then play/pause, and each must be
                        // visible, focusable and enabled. For example, with live hidden and
                        // fast-forward enabled, fast-forward is picked, its right goes to EPG and
                        // EPG's left goes to its id.
                        if (liveBtn != null && liveBtn.getVisibility() == View.VISIBLE
                                && liveBtn.isFocusable() && liveBtn.isEnabled()) {
                            target = liveBtn;
                            android.util.Log.d("VideoPlayerActivity_TV", "EPG navigation: Using btn_live as left target");
                        } else if (ffwdBtn != null && ffwdBtn.isFocusable() && ffwdBtn.isEnabled()
                                && ffwdBtn.getVisibility() == View.VISIBLE) {
                            target = ffwdBtn;
                            ffwdBtn.setNextFocusRightId(R.id.btnEPG);
                            android.util.Log.d("VideoPlayerActivity_TV", "EPG navigation: Using exo_ffwd as left target");
                        } else if (ppBtn != null && ppBtn.isFocusable() && ppBtn.isEnabled()
                                && ppBtn.getVisibility() == View.VISIBLE) {
                            target = ppBtn;
                            ppBtn.setNextFocusRightId(R.id.btnEPG);
                            android.util.Log.d("VideoPlayerActivity_TV", "EPG navigation: Using exo_play_pause as left target (fallback)");
                        }

                        // If no button qualifies, EPG keeps whatever left neighbour it had before.
                        if (target != null) {
                            btnEPG.setNextFocusLeftId(target.getId());
                        }
                        LogMessageBuilder.appendAndLog(new StringBuilder("EPG button navigation updated - left target: "),
                                target != null ? ("ID_" + target.getId()) : "none", "VideoPlayerActivity_TV");
                    }

                    // The EPG-to-Settings pair is linked both ways whether or not a left target
                    // was found, but only when both buttons exist.
                    View btnEPGRef = act.playerView.findViewById(R.id.btnEPG);
                    View btnSettingsRef = act.playerView.findViewById(R.id.btnSettings);
                    if (btnEPGRef != null && btnSettingsRef != null) {
                        btnEPGRef.setNextFocusRightId(R.id.btnSettings);
                        btnSettingsRef.setNextFocusLeftId(R.id.btnEPG);
                    }
                }
                break;
            }
        }
    }
}
