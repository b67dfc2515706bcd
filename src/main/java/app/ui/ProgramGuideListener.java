/*
 * Lifecycle hook that reloads the program guide grid, passing null, on each start and does nothing
 * on stop.
 */
package app.ui;

import com.albevo.wave_iptv.ProgramGuideGridView;

public final class ProgramGuideListener implements LifecycleCallbacks {
    public final ProgramGuideGridView guideView;
    public ProgramGuideListener(ProgramGuideGridView guideView) { this.guideView = guideView; }
    @Override public final void onStart2() { String TAG = ProgramGuideGridView.TAG; guideView.refreshGuide(null); }
    @Override public final void onStop2() {}
}
