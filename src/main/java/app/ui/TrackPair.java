package app.ui;

import android.util.Pair;

/** A pair of track values: (group, index) of a track, or (languages, language) of a preference. */
public final class TrackPair extends Pair<Object, Object> {
    public TrackPair(Object first, Object second) {
        super(first, second);
    }
}
