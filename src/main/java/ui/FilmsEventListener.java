package ui;

import android.view.View;

/** Told when a poster of the films grid gains or loses focus. */
public interface FilmsEventListener {
    void onItemFocusChanged(int position, View view, boolean hasFocus);
}
