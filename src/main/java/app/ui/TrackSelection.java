/*
 * Immutable holder that pairs a media3 track group with the chosen track indices and their format.
 * PlayerTask builds a TrackSelectionOverride from the group and the selection.
 */
package app.ui;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

public final class TrackSelection {
   public final Format format;
   public final Tracks.Group group;
   public final com.google.common.collect.ImmutableList selection;

   public TrackSelection(Tracks.Group group, com.google.common.collect.ImmutableList selection, Format format) {
      this.group = group;
      this.selection = selection;
      this.format = format;
   }
}
