/*
 * Runs every scroll step, the restart and the pauses through one main-thread handler, so a single
 * stopAutoScroll cancels all of them. Each step moves through the OverScroller: computeScroll
 * copies its position into scrollY on every frame and, when the animation finishes while
 * isScrolling is set, posts the next step. getMaxScrollY measures how far the child overflows the
 * padded viewport, and canScroll adds the autoScrollEnabled switch to that test. setText stops the
 * loop, resets to the top and registers a layout listener, because the new text height is known
 * only after layout.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.leanback.app.p_2;

import app.customgroups.ViewLayoutListener;

/**
 * Synopsis box that scrolls its text slowly down, pauses at the bottom, jumps back to the top and
 * starts again (p_2 kind 16 is the scroll step). Touching or focusing it pauses the loop.
 */
public class SynopsisAutoScrollView extends ScrollView {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same object as handler, under a second name.
     */
    public final Handler scrollHandler = handler;
    public final OverScroller scroller;
    public final Runnable scrollRunnable = new p_2(this, 16);
    /**
     * Jumps to the top, clears the pause flag and schedules the next step topPauseMs later.
     */
    public final Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            scrollTo(0, 0);
            pausedInternally = false;
            handler.postDelayed(scrollRunnable, topPauseMs);
        }
    };
    public boolean autoScrollEnabled = true;
    public boolean isUserInteracting, isScrolling, userPaused;
    /** Set during the top and bottom pauses; read as isPausedInternally, cleared as isPausedAtBottom too. */
    private boolean pausedInternally;
    /**
     * Delays in milliseconds, 3000 each by default; restartRunnable waits topPauseMs.
     */
    public long scrollDelay = 3000L, topPauseMs = 3000L, bottomPauseMs = 3000L;
    public int scrollSpeed = 30;

    public SynopsisAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        setVerticalScrollBarEnabled(false);
    }

    public boolean isPausedInternally() {
        return pausedInternally;
    }

    public void setPausedInternally(boolean paused) {
        pausedInternally = paused;
    }

    public boolean isPausedAtBottom() {
        return pausedInternally;
    }

    public void setPausedAtBottom(boolean paused) {
        pausedInternally = paused;
    }

    public static boolean needsScroll(SynopsisAutoScrollView view) {
        // Ignores autoScrollEnabled, unlike canScroll.
        return getMaxScrollY(view) > 0;
    }

    public static boolean canScroll(SynopsisAutoScrollView view) {
        return view.autoScrollEnabled && getMaxScrollY(view) > 0;
    }

    public static int getMaxScrollY(SynopsisAutoScrollView view) {
        View child = view.getChildAt(0);
        if (child == null) return 0;
        // Example: a 900 px child in a 600 px view with 20 px top and bottom padding gives 900 -
        // 560 = 340; a child shorter than the viewport, or no child, gives 0.
        return Math.max(0, child.getHeight() - (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()));
    }

    /** Shows text in the child TextView and restarts the scroll loop once laid out. */
    public void setText(CharSequence text) {
        View child = getChildAt(0);
        // Only a TextView child can take the text; with any other child the view is left
        // untouched.
        if (!(child instanceof TextView)) return;
        // Stopping first cancels steps that were computed for the old text's height.
        stopAutoScroll();
        ((TextView) child).setText(text);
        scrollTo(0, 0);
        // The new height exists only after layout, so the restart waits for a layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewLayoutListener(this, 4));
    }

    public void stopAutoScroll() {
        isScrolling = false;
        pausedInternally = false;
        // A null token removes every pending callback and message on this handler, including the
        // step and restart runnables.
        handler.removeCallbacksAndMessages(null);
        // Ends any running scroll, so computeScroll stops moving the view.
        scroller.forceFinished(true);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // While the animation runs, applies the scroller's current Y and asks for another
            // frame.
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
            // computeScrollOffset still returns true on the frame that finishes the animation, so
            // this check catches the end and chains the next step.
            if (scroller.isFinished() && isScrolling) handler.post(scrollRunnable);
        } else {
            super.computeScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so that nothing stays queued for a detached view.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
