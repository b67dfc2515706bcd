/*
 * Runs its own repeat for a held D-pad up or down key on a RecyclerView. Once a press has lasted
 * 500 ms, onKey starts a loop on a main-thread Handler that moves focus one step every 110 ms. The
 * loop stops when the key is released, the event is cancelled, another key arrives, or focus
 * reaches the end of the list. Key events come in through onKey, the loop lives in run, which
 * reschedules itself, and stopRepeat ends it from either side.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class KeyRepeatScroller implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final Handler handler;
    public boolean repeating;
    public int keyCode;
    public final RecyclerView recyclerView;

    public KeyRepeatScroller(VideoPlayerActivity_TV activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.repeating = false;
        this.keyCode = 0;
        this.recyclerView = recyclerView;
    }

    public boolean onKey(int keyCode, KeyEvent event) {
        // === GESTION DES TOUCHES ===
        if ((keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) || recyclerView == null) {
            stopRepeat();
            return false;
        }
        if (event.isCanceled()) {
            stopRepeat();
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            stopRepeat();
            return false;
        }
        // While the loop runs, the system's key-repeat DOWN events are consumed so they do not
        // move focus a second time alongside the loop.
        if (repeating) {
            return (event.getAction() == KeyEvent.ACTION_DOWN);
        }
        int persistentPressDuration = 500;
        // The time since the key went down decides when to start. A repeat event at 300 ms returns
        // false and is handled normally; one at 500 ms or later starts the loop.
        if (event.getEventTime() - event.getDownTime() < persistentPressDuration) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.keyCode = keyCode;
            if (!repeating) {
                repeating = true;
                // Removing before posting keeps at most one pending copy of this runnable in the
                // queue.
                handler.removeCallbacks(this);
                handler.post(this);
            }
            return true;
        }
        return false;
    }

    public void stopRepeat() {
        repeating = false;
        handler.removeCallbacks(this);
    }

    @Override public void run() {
        if (!repeating || recyclerView == null) return;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int repeatRate = 110;
        if (adapter == null || adapter.getItemCount() <= 1) {
            stopRepeat();
            return;
        }

        View focused = recyclerView.findFocus();
        boolean atBoundary = false;

        if (focused != null) {
            View child = recyclerView.findContainingItemView(focused);
            if (child != null) {
                int adapterPos = recyclerView.getChildAdapterPosition(child);
                // With 30 items, DOWN at position 29 or UP at position 0 stops the loop. If focus
                // cannot be mapped to an adapter position, the loop keeps moving.
                if (adapterPos != RecyclerView.NO_POSITION) {
                    // Haut : arrêt sur le premier élément ; sinon arrêt sur le dernier (ou touche inattendue)
                    boolean isUp = keyCode == KeyEvent.KEYCODE_DPAD_UP
                            ? adapterPos <= 0
                            : (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || adapterPos >= adapter.getItemCount() - 1);
                    if (isUp) {
                        atBoundary = true;
                    }
                }
            }
        }

        if (atBoundary) {
            stopRepeat();
            return;
        }
        VideoPlayerActivity_TV.moveFocusByKey(recyclerView, keyCode);
        handler.postDelayed(this, repeatRate);
    }
}
