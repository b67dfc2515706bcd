/*
 * Holds a Tracks.Group together with one Format and an ImmutableList as three final fields set
 * once in the constructor, with no behavior of its own.
 */
package app.ui;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;

/**
 * Piste d'un {@code Tracks.Group} avec son format.
 */
public final class TrackInfo {
    public final Tracks.Group group;
    public final ImmutableList support;
    public final Format format;

    public TrackInfo(Tracks.Group group, ImmutableList support, Format format) {
        this.group = group;
        this.support = support;
        this.format = format;
    }
}
