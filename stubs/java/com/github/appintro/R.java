/*
 * Stand-in for the resource ids of the AppIntro library (com.github.appintro.R), which no registry
 * serves here. The stand-in AppIntro activity builds its views in code and gives them these ids.
 */
package com.github.appintro;

import android.view.View;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int view_pager = View.generateViewId();
        public static final int skip = View.generateViewId();
        public static final int next = View.generateViewId();
        public static final int done = View.generateViewId();
    }
}
