/*
 * Records the avatar picked in the onboarding's setup dialog: its position in the activity's
 * avatar adapter becomes selectedAvatarIndex, which the confirm listener later reads, and the
 * adapter marks it.
 */
package intro;

import java.util.List;

import app.avatar.AvatarSelectionListener;
import app.ui.ChoiceAdapter;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** Avatar choice in the onboarding's first profile setup dialog (kind 2). */
public final class PlaylistListClickListener implements AvatarSelectionListener {
    public final AppIntroActivity activity;
    public final int kind;

    public PlaylistListClickListener(AppIntroActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onItemSelected(int avatarResId) {
        ChoiceAdapter adapter = (ChoiceAdapter) activity.avatarAdapter;
        int index = ((List<?>) adapter.items).indexOf(avatarResId);
        // An id absent from the adapter's items is ignored, keeping the previous choice.
        if (index >= 0) {
            activity.selectedAvatarIndex = index;
            adapter.setSelected(index);
        }
    }
}
