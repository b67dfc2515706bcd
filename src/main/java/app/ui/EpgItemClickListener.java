/*
 * On a click on an EPG entry, launches EpgClickCoroutine with the entry's start, end and title on
 * the fragment's view-lifecycle scope using the IO dispatcher. It then dismisses the fragment's
 * popups at once, without waiting for the coroutine.
 */
package app.ui;

import android.view.View;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.albevo.wave_iptv.EpgFragment;

import app.coroutines.CoroutineLauncher;
import app.scheduling.IoDispatcher;

public final class EpgItemClickListener implements View.OnClickListener {
	public final EpgFragment fragment;
	public final long startMillis;
	public final long endMillis;
	public final String title;

	public EpgItemClickListener(EpgFragment epgFragment, long j, long j2, String str) {
		this.fragment = epgFragment;
		this.startMillis = j;
		this.endMillis = j2;
		this.title = str;
	}

	@Override
	public final void onClick(View view) {
		EpgFragment epgFragment = this.fragment;
		LifecycleCoroutineScopeImpl lifecycleCoroutineScopeImplE = androidx.media3.exoplayer.analytics.InlineHelpers.viewLifecycleScope(epgFragment, "getViewLifecycleOwner(...)");
		CoroutineLauncher.launch(lifecycleCoroutineScopeImplE, IoDispatcher.INSTANCE, new EpgClickCoroutine(epgFragment, this.startMillis, this.endMillis, this.title, null), 2);
		epgFragment.dismissPopups();
	}
}
