/*
 * RecyclerView adapter for a single-choice list of rows, each showing text and a check mark on the
 * row at selectedIndex. Mode 0 shows plain strings and starts from the player view's resize mode.
 * Mode 1 shows TrackItem audio tracks and starts from the first track its group reports as
 * selected. Rows are built in code, and binding reads the text from child 0 and the check mark
 * from child 1. Clicks go to SelectionClickListener in mode 0 and to AudioTrackClickListener for
 * tracks.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;
import java.util.Locale;

public final class SelectionAdapter extends RecyclerView.Adapter {

    /**
     * Chooses both the data kind in items and the initial-selection rule.
     */
    public final int mode;
    public final VideoPlayerActivity_TV activity;
    public final ArrayList items;
    /**
     * Row index showing the check mark; in track mode it is -1 when no track is selected.
     */
    public int selectedIndex;
    public final RecyclerView recyclerView;

    public SelectionAdapter(VideoPlayerActivity_TV tvActivity, ArrayList arrayList, RecyclerView recyclerView, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.activity = tvActivity;
                this.items = arrayList;
                this.recyclerView = recyclerView;
                int index = 0;
                while (true) {
                    // Track mode: a linear scan for the first track its group reports selected,
                    // falling back to -1 when none is.
                    if (index >= arrayList.size()) {
                        index = -1;
                        break;
                    } else {
                        TrackItem trackItem = (TrackItem) arrayList.get(index);
                        if (trackItem.group.isTrackSelected(trackItem.trackIndex)) {
                            break;
                        } else {
                            index++;
                        }
                    }
                }
                this.selectedIndex = index;
                return;
            default:
                this.activity = tvActivity;
                this.items = arrayList;
                this.recyclerView = recyclerView;
                this.selectedIndex = 0;
                PlayerView playerView = tvActivity.playerView;
                // With no player view the resize mode is taken as 0.
                int resizeMode = playerView == null ? 0 : playerView.getResizeMode();
                // Maps the player resize mode to a row: 3 to row 1, 2 to row 2, 1 to row 3, and
                // any other value stays at row 0. Example: mode 4 leaves row 0 checked.
                if (resizeMode == 3) {
                    this.selectedIndex = 1;
                    return;
                } else if (resizeMode == 2) {
                    this.selectedIndex = 2;
                    return;
                } else if (resizeMode != 1) {
                    return;
                } else {
                    this.selectedIndex = 3;
                    return;
                }
        }
    }

    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
            case 1:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override
    public final long getItemId(int position) {
        switch (this.mode) {
            case 0:
                // String rows use their position as the id.
                return position;
            default:
                TrackItem trackItem = (TrackItem) this.items.get(position);
                // Track rows combine the group's hash and the track index. Example: hash 10 and
                // index 2 give 10 × 31 + 2 = 312.
                return trackItem.trackGroup.hashCode() * 31L + trackItem.trackIndex;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArrayList arrayList = this.items;
        switch (this.mode) {
            case 0:
                // Relies on the row layout from onCreateViewHolder, with text at child 0 and the
                // check at child 1.
                LinearLayout linearLayout = (LinearLayout) holder.itemView;
                TextView textView = (TextView) linearLayout.getChildAt(0);
                ImageView imageView = (ImageView) linearLayout.getChildAt(1);
                textView.setText((CharSequence) arrayList.get(position));
                // INVISIBLE keeps the check mark's space, so text width does not shift between rows.
                imageView.setVisibility(position == this.selectedIndex ? View.VISIBLE : View.INVISIBLE);
                linearLayout.setOnClickListener(new SelectionClickListener(this, position, this.recyclerView, 3));
                return;
            default:
                LinearLayout linearLayout2 = (LinearLayout) holder.itemView;
                TextView textView2 = (TextView) linearLayout2.getChildAt(0);
                ImageView imageView2 = (ImageView) linearLayout2.getChildAt(1);
                TrackItem trackItem = (TrackItem) arrayList.get(position);
                Format format = trackItem.trackGroup.getFormat(trackItem.trackIndex);
                VideoPlayerActivity_TV tvActivity = this.activity;
                ArrayList arrayList2 = new ArrayList();
                // The name comes from the label, or else the upper-cased language; codec comes
                // from codecs, or else the sample MIME type.
                if (!TextUtils.isEmpty(format.label)) {
                    arrayList2.add(format.label);
                } else if (!TextUtils.isEmpty(format.language)) {
                    arrayList2.add(format.language.toUpperCase(Locale.ROOT));
                }
                if (!TextUtils.isEmpty(format.codecs)) {
                    arrayList2.add(format.codecs);
                } else if (!TextUtils.isEmpty(format.sampleMimeType)) {
                    arrayList2.add(format.sampleMimeType);
                }
                // Channel count and sample rate are added only when positive, so unset values
                // (negative) are left out.
                if (format.channelCount > 0) {
                    arrayList2.add(format.channelCount + "ch");
                }
                if (format.sampleRate > 0) {
                    arrayList2.add(format.sampleRate + "Hz");
                }
                // Example: language "fr", codecs "mp4a.40.2", 2 channels and 48000 Hz give "FR •
                // mp4a.40.2 • 2ch • 48000Hz". With no parts at all, the generic audio-tracks
                // string is shown.
                String string = arrayList2.isEmpty() ? tvActivity.getString(R.string.dialog_pistes_audio) : TextUtils.join(" \u2022 ", arrayList2);
                int support = trackItem.support;
                // Support 3, 1 and 0 each add a suffix; 2 and 4 add none.
                if (support == 3) {
                    string = string + " (exceeds device capabilities)";
                } else if (support == 1) {
                    string = string + " (passthrough only)";
                } else if (support == 0) {
                    string = string + " (unsupported)";
                }
                // Passthrough : sélectionnable selon audioOffloadEnabled ; sinon seulement les supports 3 et 4
                boolean playable = support == 1 ? tvActivity.audioOffloadEnabled : support == 4 || support == 3;
                textView2.setText(string);
                // Rows that cannot be chosen are dimmed to half opacity but still get a click
                // listener, which receives the playable flag.
                linearLayout2.setAlpha(playable ? 1.0f : 0.5f);
                // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the hidden check still takes up
                // its space.
                imageView2.setVisibility(position == this.selectedIndex ? 0 : 4);
                linearLayout2.setOnClickListener(new AudioTrackClickListener(this, playable, position, trackItem, this.recyclerView));
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (this.mode) {
            case 0:
                LinearLayout linearLayout = new LinearLayout(viewGroup.getContext());
                // Orientation 0 is horizontal, so the text and the check sit side by side.
                linearLayout.setOrientation(0);
                linearLayout.setPadding(24, 20, 24, 20);
                linearLayout.setBackgroundResource(R.drawable.rect_item_focus_selector);
                // Only the row takes focus, so the focus selector background marks the current
                // row; the children below are made non-focusable for that reason.
                linearLayout.setFocusable(true);
                TextView textView = new TextView(viewGroup.getContext());
                // -1 is opaque white as an ARGB int.
                textView.setTextColor(-1);
                textView.setTextSize(16.0f);
                textView.setFocusable(false);
                textView.setFocusableInTouchMode(false);
                ImageView imageView = new ImageView(viewGroup.getContext());
                imageView.setImageResource(R.drawable.ic_check);
                imageView.setAlpha(0.85f);
                imageView.setFocusable(false);
                imageView.setFocusableInTouchMode(false);
                // Width 0 with weight 1 makes the text fill the space left by the fixed 48 × 48 px
                // check; -2 is WRAP_CONTENT for the height.
                linearLayout.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                linearLayout.addView(imageView, new LinearLayout.LayoutParams(48, 48));
                return new SimpleViewHolder(linearLayout);
            default:
                // Same row layout as mode 0, because both binds read children by the same indexes.
                LinearLayout linearLayout2 = new LinearLayout(viewGroup.getContext());
                linearLayout2.setOrientation(0);
                linearLayout2.setPadding(24, 20, 24, 20);
                linearLayout2.setBackgroundResource(R.drawable.rect_item_focus_selector);
                linearLayout2.setFocusable(true);
                TextView textView2 = new TextView(viewGroup.getContext());
                textView2.setTextColor(-1);
                textView2.setTextSize(16.0f);
                textView2.setFocusable(false);
                textView2.setFocusableInTouchMode(false);
                ImageView imageView2 = new ImageView(viewGroup.getContext());
                imageView2.setImageResource(R.drawable.ic_check);
                imageView2.setAlpha(0.85f);
                imageView2.setFocusable(false);
                imageView2.setFocusableInTouchMode(false);
                linearLayout2.addView(textView2, new LinearLayout.LayoutParams(0, -2, 1.0f));
                linearLayout2.addView(imageView2, new LinearLayout.LayoutParams(48, 48));
                return new SimpleViewHolder(linearLayout2);
        }
    }
}
