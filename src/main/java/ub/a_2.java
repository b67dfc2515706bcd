package ub;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

/** The application's component holder under its minified name: Hilt's GeneratedComponentManagerHolder. */
public interface a_2 extends GeneratedComponentManagerHolder {
}
