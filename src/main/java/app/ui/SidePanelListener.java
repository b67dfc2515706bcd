/*
 * Handles the premium check for the TV player's side panel. When access is denied it only logs.
 * When access is allowed, it fills the channel info view from the current channel and shows it
 * with slideOutAnimation, once.
 */
package app.ui;

import android.util.Log;

import android.view.View;
import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.util.PremiumActionListener;

public final class SidePanelListener implements PremiumActionListener {
	public final VideoPlayerActivity_TV activity;

	public SidePanelListener(VideoPlayerActivity_TV videoPlayerActivity_TV) {
		this.activity = videoPlayerActivity_TV;
	}

	@Override
	public void onPremiumDenied() {
		Log.d("VideoPlayerActivity_TV", "Accès aux panneaux latéraux refusé - utilisateur non premium");
	}

	@Override
	public void onActionClick() {
		VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
		// hasDetectorRun is set at the end, so every click after the first display returns here; a
		// missing info view also stops it.
		if (videoPlayerActivity_TV.channelInfoView == null || videoPlayerActivity_TV.hasDetectorRun) {
			return;
		}
		Log.d("VideoPlayerActivity_TV", videoPlayerActivity_TV.getString(R.string.log_affichage_des_informations_du_programme));
		ChaineTVEntity chaineTVEntity = videoPlayerActivity_TV.currentChannel;
		if (chaineTVEntity != null) {
			// A failed bind is logged; the panel still appears.
			try {
				videoPlayerActivity_TV.bindChannelInfo(chaineTVEntity);
			} catch (Exception e) {
				Log.e("VideoPlayerActivity_TV", "bindChannelInfo failed", e);
			}
		}
		// The view is made visible before the animation starts, whether or not a channel was
		// bound.
		videoPlayerActivity_TV.channelInfoView.setVisibility(View.VISIBLE);
		videoPlayerActivity_TV.channelInfoView.startAnimation(videoPlayerActivity_TV.slideOutAnimation);
		videoPlayerActivity_TV.hasDetectorRun = true;
	}
}
