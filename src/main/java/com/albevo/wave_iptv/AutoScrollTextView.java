/*
 * Scrolls a text view vertically and endlessly when its laid-out text is taller than the space
 * between its paddings. Attach, focus, visibility and text changes lead to resumeScrolling or
 * stopAutoScroll. resumeScrolling posts a runnable, and updateScrollingState either measures at
 * once through ensureOverflowMeasured or waits for a global layout pass through the listener. On
 * the first measurement that overflows, the text is swapped for five copies joined by blank lines;
 * once that text is laid out, a linear, endlessly repeating ValueAnimator is built over the
 * overflow. saveScrollPosition and resumeFromUserScroll pause and resume through shared flags that
 * the next stop or rebuild reads.
 */
package com.albevo.wave_iptv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import androidx.activity.m_2;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.leanback.widget.n0_2;

import app.customgroups.ViewLayoutListener;

import app.ui.ScrollUpdateListener;

import java.util.WeakHashMap;


public class AutoScrollTextView extends AppCompatTextView {

    /**
     * Scroll speed in pixels per second; the animation duration is the scroll distance divided by
     * it.
     */
    public int scrollSpeedPxPerSecond = 4;
    /**
     * Delay before each newly built animator starts; it is skipped once after
     * resumeFromUserScroll.
     */
    public int scrollStartDelayMs     = 5000;

    public void setScrollSpeedPxPerSecond(int px) {
        // Kept at 1 or more so the duration division in ensureOverflowMeasured never divides by
        // zero; resuming rebuilds the animator with the new speed.
        scrollSpeedPxPerSecond = Math.max(1, px);
        resumeScrolling();
    }

    public void setScrollStartDelayMs(int ms) {
        scrollStartDelayMs = Math.max(0, ms);
        resumeScrolling();
    }

    /**
     * Counts the newlines of the separator, 2 here, so a separator takes two line heights.
     */
    public static final int LOOP_SEPARATOR_LINE_COUNT =
            TextUtils.isEmpty("\n\n") ? 0 : countNewlines("\n\n");
    private static final String LOOP_SEPARATOR             = "\n\n";

    public boolean animationStarted;
    /**
     * Cleared by saveScrollPosition to pause; while it is false, resumeScrolling and
     * updateScrollingState schedule nothing.
     */
    public boolean scrollingRunnableFired = true;
    /**
     * When false, the next resetScrollViewState keeps the current scroll instead of jumping to the
     * top, and that call sets it back to true.
     */
    public boolean needResetOnRestart    = true;
    /**
     * When false, the next animator starts from the current scroll rather than from the top; only
     * that one build reads it.
     */
    public boolean restartFromTop        = true;
    /**
     * Guards against registering the layout listener twice; stopAutoScroll clears it.
     */
    public boolean layoutListenerActive;
    /**
     * True while the shown text is the five-copy looped text rather than originalTextCs.
     */
    public boolean endlessTextMode;
    /**
     * Set around internal super.setText calls so that setText does not overwrite the saved caller
     * text.
     */
    public boolean applyingLoopingText;
    /**
     * When true, the next animator starts with no delay; only that one build reads it.
     */
    public boolean restoreStartDelay     = false;

    public float originalTextHeightPx;
    public float originalTextOverflowPx;
    public float loopCycleHeightPx;
    public float endlessLoopDistancePx;
    public float savedScrollYBeforeAnim;
    public float lastAnimatedValue;

    public int savedYBeforePause = 0;

    /**
     * The caller's text and buffer type, kept so the looped text can be built from them and
     * swapped back.
     */
    public CharSequence originalTextCs;
    public BufferType  originalBufferType;

    /**
     * The one running animator, or null; any earlier one is cancelled before a new one is stored.
     */
    public ValueAnimator autoScollAnimator;
    public final ViewLayoutListener layoutListener = new ViewLayoutListener(this, 1);

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(null);                // pas d'ellipsis — on scroll
        setVerticalScrollBarEnabled(false);
    }

    public static void removeGlobalLayoutListener(AutoScrollTextView view, ViewLayoutListener listener) {
        view.removeGlobalLayoutListenerSafe(listener);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Text set before attachment scheduled nothing, because setText and onTextChanged check
        // attachment, so scrolling starts here.
        updateScrollingState();
    }

    @Override public final void onDetachedFromWindow() {
        // Stops before super so the animator and the layout listener are released while the view
        // is still attached.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) resumeScrolling();
        else          stopAutoScroll();
    }

    @Override public final void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Ignores visibility changes of ancestors; only this view's own visibility starts or stops
        // scrolling.
        if (changedView != this) return;
        if (visibility == VISIBLE) resumeScrolling();
        else                       stopAutoScroll();
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!isAttachedToWindow()) return;
        resumeScrolling();
    }


    @Override
    public final void setText(CharSequence text, BufferType type) {
        if (type == null) type = BufferType.NORMAL;
        // Si on ne re-applique pas le texte boucl\u00e9, on sauvegarde l'entr\u00e9e
        if (!applyingLoopingText) {
            originalTextCs        = text != null ? text : "";
            originalBufferType    = type;
            // New caller text drops endless mode and all loop measurements, so the next
            // measurement starts from that text's own height.
            endlessTextMode       = false;
            originalTextHeightPx  = 0f;
            originalTextOverflowPx = 0f;
            loopCycleHeightPx      = 0f;
            endlessLoopDistancePx  = 0f;
        }
        // Cancelling first keeps the old animator from scrolling the new text.
        stopAutoScroll();
        super.setText(text, type);
        if (isAttachedToWindow()) {
            post(new m_2(this, 18));
        }
    }

    private float getLoopSeparatorHeightPx() {
        if (LOOP_SEPARATOR_LINE_COUNT <= 0) return 0f;
        // A 20 px line height gives a 40 px separator.
        return getLineHeight() * LOOP_SEPARATOR_LINE_COUNT;
    }

    public final void addLayoutListener() {
        // Once the flag is set, later calls return early until stopAutoScroll clears it, even when
        // the observer was not alive to receive the listener.
        if (layoutListenerActive) return;
        layoutListenerActive = true;
        ViewTreeObserver obs = getViewTreeObserver();
        if (obs != null && obs.isAlive()) obs.addOnGlobalLayoutListener(layoutListener);
    }

    private void removeGlobalLayoutListenerSafe(ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null && vto.isAlive())
            vto.removeOnGlobalLayoutListener(listener);
    }

    /** Unregisters a layout listener from the view, while its observer is alive. */
    public static void removeLayoutListener(AutoScrollTextView view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.removeGlobalLayoutListenerSafe(listener);
    }

    /** Starts the scroll, or waits for the first layout when the text isn't laid out yet. */
    public final void startScrolling() {
        updateScrollingState();
    }

    /**
     * Clears the started flag and the fading edge, and jumps to the top unless a pause asked to
     * keep the position; that request lasts for one call only.
     */
    public final void resetScrollViewState() {
        animationStarted = false;
        setVerticalFadingEdgeEnabled(false);
        if (needResetOnRestart) {
            scrollTo(0, 0);
            savedScrollYBeforeAnim = 0f;
        }
        lastAnimatedValue   = 0f;
        needResetOnRestart  = true;
    }

    public final void saveScrollPosition() {
        // Pauses: records the scroll, blocks restarts and makes stopAutoScroll keep the position,
        // then reapplies the scroll at no less than 0.
        savedYBeforePause  = getScrollY();
        scrollingRunnableFired = false;
        needResetOnRestart = false;
        stopAutoScroll();
        scrollTo(0, Math.max(0, savedYBeforePause));
        savedScrollYBeforeAnim = savedYBeforePause;
    }

    public final void resumeScrolling() {
        stopAutoScroll();
        // Only an attached view that is not paused schedules a restart; while paused, this call
        // only stops.
        if (isAttachedToWindow() && scrollingRunnableFired) {
            post(new m_2(this, 18));
        }
    }

    public final void resumeFromUserScroll() {
        // Re-enables scrolling and makes the next build keep the current scroll and skip the start
        // delay.
        if (!scrollingRunnableFired) scrollingRunnableFired = true;
        restartFromTop     = false;
        restoreStartDelay  = true;
        int targetY = Math.max(0, savedYBeforePause);
        if (getLayout() != null) {
            // Clamps to the last reachable scroll: a 500 px layout in a 220 px view with 10 px
            // paddings gives 500 - 200 = 300, so a saved 350 becomes 300.
            int maxY = Math.max(0, getLayout().getHeight()
                    - (getHeight() - getPaddingTop() - getPaddingBottom()));
            targetY  = Math.min(targetY, maxY);
        }
        scrollTo(0, targetY);
        updateScrollingState();
    }

    public final void ensureOverflowMeasured() {
        Layout layout = getLayout();
        // Without a layout, measurement waits for the next global layout pass.
        if (layout == null) { addLayoutListener(); return; }
        int visH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (visH <= 0) { stopAutoScroll(); return; }
        // Overflow up to a tenth of a line height, and at least 1 px, counts as fitting: a 20 px
        // line gives 2 px.
        int threshold = Math.max(1, Math.round(getLineHeight() * 0.1f));
        if (!endlessTextMode) {
            int textHeight = layout.getHeight();
            int overflow = textHeight - visH;
            if (overflow <= threshold) {
                if (endlessTextMode && !applyingLoopingText) {
                    applyingLoopingText = true;
                    super.setText(originalTextCs, originalBufferType);
                    applyingLoopingText = false;
                    endlessTextMode = false;
                }
                stopAutoScroll(); return;
            }
            // Keeps the single-copy metrics. For example, 300 px of text in 200 px overflows by
            // 100; with a 40 px separator one cycle is 340 px, and the estimate is 4 × 340 + 100 =
            // 1460 px.
            originalTextHeightPx = textHeight;
            originalTextOverflowPx = overflow;
            float separatorHeightPx = getLoopSeparatorHeightPx();
            loopCycleHeightPx = originalTextHeightPx + separatorHeightPx;
            endlessLoopDistancePx = loopCycleHeightPx * 4f + originalTextOverflowPx;
            if (!applyingLoopingText && !TextUtils.isEmpty(originalTextCs)) {
                // Texte r\u00e9p\u00e9t\u00e9 5 fois, s\u00e9par\u00e9 par LOOP_SEPARATOR, pour boucler
                CharSequence original = originalTextCs;
                CharSequence looped;
                if (TextUtils.isEmpty(original)) {
                    looped = "";
                } else {
                    // Five copies plus four separators fill the nine slots.
                    CharSequence[] parts = new CharSequence[9];
                    int idx = 0;
                    for (int i = 0; i < 5; i++) {
                        if (i > 0) parts[idx++] = LOOP_SEPARATOR;
                        parts[idx++] = original;
                    }
                    looped = TextUtils.concat(parts);
                }
                applyingLoopingText = true;
                // Setting the text also fires onTextChanged, which calls resumeScrolling; the
                // listener added afterwards retries the measurement once the longer text is laid
                // out.
                super.setText(looped, originalBufferType);
                applyingLoopingText = false;
                endlessTextMode = true;
                addLayoutListener(); return;
            }
        }
        // Reached when the view is already in endless mode, or when the caller's text was empty or
        // a loop swap was under way; it measures the text now shown.
        int overflow = layout.getHeight() - visH;

        // Pas de scroll si le texte tient dans la zone visible
        if (overflow <= threshold) {
            // Text that fits after all goes back to the caller's single copy, and scrolling stops.
            if (endlessTextMode && !applyingLoopingText) {
                applyingLoopingText = true;
                super.setText(originalTextCs, originalBufferType);
                applyingLoopingText = false;
                endlessTextMode = false;
            }
            stopAutoScroll(); return;
        }
        if (endlessTextMode) {
            // In endless mode the full overflow of the looped text becomes the loop distance; the
            // cycle height falls back to it when it was never measured.
            endlessLoopDistancePx = overflow;
            if (loopCycleHeightPx <= 0f) loopCycleHeightPx = overflow;
        }
        float distance = overflow;

        int speed = scrollSpeedPxPerSecond;
        // Dur\u00e9e proportionnelle \u00e0 la distance \u00e0 parcourir
        float durationMsF = (distance * 1000f) / speed;
        // Cap \u00e0 2 minutes
        final long maxAnimationDurationMs = 120_000L;
        // The duration is rounded up, capped at two minutes and kept at 1 ms or more. At 4 px/s,
        // 100 px gives 25000 ms, while 1460 px gives 365000 ms and is capped at 120000 ms, so long
        // texts scroll faster.
        long durationMs = Math.min((long) Math.ceil(durationMsF), maxAnimationDurationMs);
        if (durationMs <= 0) durationMs = 1;

        if (autoScollAnimator != null) {
            autoScollAnimator.cancel();
            autoScollAnimator = null;
        }

        lastAnimatedValue = 0f;
        if (restartFromTop) {
            scrollTo(0, 0);
            savedScrollYBeforeAnim = 0f;
        } else {
            // Resumes at the current scroll, capped at the distance; restartFromTop is then set
            // back so only this build keeps the position.
            savedScrollYBeforeAnim = Math.min(getScrollY(), distance);
            scrollTo(0, Math.round(savedScrollYBeforeAnim));
        }
        lastAnimatedValue = 0f;
        restartFromTop = true;

        // Cr\u00e9ation de l'animateur de position
        ValueAnimator animator = ValueAnimator.ofFloat(0f, distance);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(durationMs);
        // Zero after a resume from user scroll, otherwise scrollStartDelayMs; the flag is consumed
        // here.
        long startDelay = restoreStartDelay ? 0L : scrollStartDelayMs;
        restoreStartDelay = false;
        animator.setStartDelay(startDelay);
        // Each pass restarts the value from 0 and repeats until the animator is cancelled.
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(new ScrollUpdateListener(this, distance));

        animator.addListener(new n0_2(this, 5));

        animator.start();
        autoScollAnimator = animator;
    }

    public final void updateScrollingState() {
        // Nothing happens while the view is paused, detached or holding empty text.
        if (!scrollingRunnableFired || !isAttachedToWindow() || TextUtils.isEmpty(getText())) return;
        if (isLaidOut() && getLayout() != null) ensureOverflowMeasured();
        else                                     addLayoutListener();
    }

    public final void stopAutoScroll() {
        // Drops any pending layout retry first, so a later layout pass does not undo the stop.
        layoutListenerActive = false;
        removeGlobalLayoutListenerSafe(layoutListener);
        // While paused, the reset below keeps the scroll position.
        if (!scrollingRunnableFired) needResetOnRestart = false;
        boolean wasRunning = autoScollAnimator != null;
        if (autoScollAnimator != null) { autoScollAnimator.cancel(); autoScollAnimator = null; }
        lastAnimatedValue = 0f;
        // Resets the view state when no animator was running or animationStarted is set; an
        // animator cancelled before that flag was set leaves the scroll as it is.
        if (!wasRunning || animationStarted) resetScrollViewState();
    }

    private static int countNewlines(@NonNull String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) == '\n') count++;
        return count;
    }
}
