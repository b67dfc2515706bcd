package effects;

import android.view.View;

/** A short nudge of a list when focus is at its first or last row and cannot move further. */
public final class FocusEdgeEffects {
    private FocusEdgeEffects() {
    }

    public static void onTopEdge(View list) {
        nudge(list, 12f);
    }

    public static void onBottomEdge(View list) {
        nudge(list, -12f);
    }

    private static void nudge(View list, float distance) {
        if (list == null) return;
        list.animate().cancel();
        list.animate().translationY(distance).setDuration(60L)
                .withEndAction(() -> list.animate().translationY(0f).setDuration(60L).start()).start();
    }
}
