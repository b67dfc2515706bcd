package com.albevo.wave_iptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The series screen's scrolling summary: a ScrollView around the summary text. UiTaskRunner kind 23
 * applies the summary text again with the given buffer type (e.g. SPANNABLE once links are added).
 */
public class SeriesSummaryScrollView extends ScrollView {

    public SeriesSummaryScrollView(Context context) {
        super(context);
    }

    public SeriesSummaryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the summary child's own text again with the buffer type; a null view or type does nothing. */
    public static void applySummaryText(SeriesSummaryScrollView view, TextView.BufferType type) {
        if (view == null || type == null || view.getChildCount() == 0) return;
        View child = view.getChildAt(0);
        if (child instanceof TextView) {
            TextView summary = (TextView) child;
            summary.setText(summary.getText(), type);
        }
    }
}
