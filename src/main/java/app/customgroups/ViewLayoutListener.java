/*
 * Reacts to global layout passes for several unrelated screens and views, and its kind picks both
 * the target's expected type and the work done. Kinds 0 and 2 stay registered. They compare the
 * window's visible frame with the root height to detect the soft keyboard and act only when that
 * state flips. Kinds 3 and 4 remove themselves from the view tree observer on their first pass.
 * Kind 1 does its work once, guarded by the view's layoutListenerActive flag. The target must
 * match the type its kind expects, or the cast fails.
 */
package app.customgroups;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.navigation.NavigationView;
import com.albevo.wave_iptv.AutoScrollTextView;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.ProgramGuideRowGridView;
import com.albevo.wave_iptv.SynopsisAutoScrollView;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;


public final class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    // Selects which kind of target this listener serves.
    public final int kind;
    public final Object target;

    public ViewLayoutListener(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0 -> {
                SubscriptionActivity activity = (SubscriptionActivity) obj;
                View view = activity.fireRedeemLayout;
                // While the redeem layout is missing or not visible, the flag is reset to false,
                // so a keyboard opening after the layout shows again counts as a change.
                if (view == null || view.getVisibility() != View.VISIBLE) {
                    activity.inputActive = false;
                } else {
                    View decorView = activity.getWindow().getDecorView();
                    View rootView = decorView.getRootView();
                    if (rootView != null) {
                        Rect rect = new Rect();
                        decorView.getWindowVisibleDisplayFrame(rect);
                        // The soft keyboard is considered visible when it hides more than a quarter of the screen
                        boolean keyboardVisible = ((float) (rootView.getHeight() - rect.height())) > ((float) rootView.getHeight()) * 0.25f;
                        // Only transitions matter. For example, a 1920 px root with a 1000 px
                        // visible frame hides 920 px, which is more than 480, so the keyboard
                        // counts as open and the cursor is shown. When the keyboard closes the
                        // cursor is hidden again.
                        if (keyboardVisible != activity.inputActive) {
                            activity.inputActive = keyboardVisible;
                            if (!keyboardVisible) {
                                TextView textView = activity.redeemCodeInput;
                                if (textView != null) {
                                    textView.setCursorVisible(false);
                                    return;
                                }
                            }
                            if (keyboardVisible) {
                                TextView textView2 = activity.redeemCodeInput;
                                if (textView2 != null) {
                                    textView2.setCursorVisible(true);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
            case 1 -> {
                AutoScrollTextView autoScrollTextView = (AutoScrollTextView) obj;
                // Runs once: the listener is removed and the flag cleared before scrolling starts,
                // so later layout passes return early.
                if (autoScrollTextView.layoutListenerActive) {
                    AutoScrollTextView.removeLayoutListener(autoScrollTextView, this);
                    autoScrollTextView.layoutListenerActive = false;
                    autoScrollTextView.startScrolling();
                    return;
                }
                return;
            }
            case 2 -> {
                Rect rect = new Rect();
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) obj;
                globalSearchActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // Same quarter-of-the-screen keyboard test as kind 0, computed in doubles.
                boolean keyboardVisible = ((double) (globalSearchActivity.getWindow().getDecorView().getRootView().getHeight() - rect.height())) > ((double) globalSearchActivity.getWindow().getDecorView().getRootView().getHeight()) * 0.25d;
                if (globalSearchActivity.keyboardShown != keyboardVisible) {
                    globalSearchActivity.keyboardShown = keyboardVisible;
                    // Nothing happens when the keyboard opens; only the close transition can
                    // trigger a search.
                    if (!keyboardVisible) {
                        // Search once the keyboard closes, if the query changed and has at least 3 characters
                        String trim = globalSearchActivity.searchView.getQuery().toString().trim();
                        if (!trim.isEmpty() && trim.length() >= 3 && !trim.equals(globalSearchActivity.currentQuery)) {
                            // The query is saved and stored as currentQuery before searching, so
                            // the same text does not search again on the next close.
                            globalSearchActivity.settingsRepo.saveSearchQuery(trim);
                            globalSearchActivity.currentQuery = trim;
                            globalSearchActivity.startSearch(trim);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 3 -> {
                ProgramGuideRowGridView programGuideRowGridView = (ProgramGuideRowGridView) obj;
                // Removed before onFirstLayout so that the call runs only on the first layout
                // pass.
                programGuideRowGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ProgramGuideRowGridView.onFirstLayout(programGuideRowGridView);
                return;
            }
            case 4 -> {
                SynopsisAutoScrollView synopsisAutoScrollView = (SynopsisAutoScrollView) obj;
                // Removed first because the setText and requestLayout below cause another layout
                // pass, which would otherwise repeat the text again.
                synopsisAutoScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // When no scroll is needed, the view is marked as not scrolling and fading edges
                // are turned off.
                if (SynopsisAutoScrollView.needsScroll(synopsisAutoScrollView)) {
                    synopsisAutoScrollView.isScrolling = true;
                    View childAt = synopsisAutoScrollView.getChildAt(0);
                    if (childAt instanceof TextView) {
                        TextView textView2 = (TextView) childAt;
                        String charSequence = textView2.getText().toString();
                        int height = textView2.getLayout() != null ? textView2.getLayout().getHeight() : 0;
                        // A missing text layout yields height 0, which skips the repetition and
                        // leaves the text unchanged.
                        if (height > 0) {
                            // Repeat the text so that it fills the view while scrolling
                            StringBuilder sb = new StringBuilder();
                            // The copy count is the view height divided by the text height, plus
                            // 2, and at least 2. For example, a 500 px view with 200 px of text
                            // gives 500/200 + 2 = 4 copies, separated by blank lines.
                            int max = Math.max(2, (synopsisAutoScrollView.getHeight() / height) + 2);
                            for (int i = 0; i < max; i++) {
                                sb.append(charSequence);
                                if (i < max - 1) {
                                    sb.append("\n\n");
                                }
                            }
                            textView2.setText(sb.toString());
                            synopsisAutoScrollView.requestLayout();
                        }
                    }
                    // Scrolling is scheduled after scrollDelay even when the child is not a
                    // TextView.
                    synopsisAutoScrollView.handler.postDelayed(synopsisAutoScrollView.scrollRunnable, synopsisAutoScrollView.scrollDelay);
                    synopsisAutoScrollView.setVerticalFadingEdgeEnabled(true);
                    if (childAt instanceof TextView) {
                        TextView textView3 = (TextView) childAt;
                        // The fade length is 70% of the line height, so 40 px lines give 28 px.
                        // Without a positive TextView line height it falls back to 15% of the view
                        // height, and it is never below 1 px.
                        if (textView3.getLineHeight() > 0) {
                            synopsisAutoScrollView.setFadingEdgeLength(Math.max(1, (int) (textView3.getLineHeight() * 0.7f)));
                            return;
                        }
                    }
                    synopsisAutoScrollView.setFadingEdgeLength(Math.max(1, (int) (synopsisAutoScrollView.getHeight() * 0.15f)));
                    return;
                }
                synopsisAutoScrollView.isScrolling = false;
                synopsisAutoScrollView.setVerticalFadingEdgeEnabled(false);
                return;
            }
        }
    }
}
