/*
 * A row holder for the options shown by SelectionListAdapter, with a label and a checkmark;
 * clicking a row makes its option the selected one. The adapter's selectedPosition holds an option
 * value, not a row index, so the click maps values back to rows and refreshes only the old and new
 * rows. It then writes the value into the listener's shared one-element int array and restyles the
 * listener's target TextView through VideoPlayerActivity.applySubtitleStyle.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class OptionViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView label;
    public final ImageView checkmark;
    public final SelectionListAdapter adapter;

    public OptionViewHolder2(SelectionListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        label = view.findViewById(R.id.subtitleTextOptionLabel);
        checkmark = view.findViewById(R.id.subtitleTextOptionCheckmark);
        view.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
        int pos = getBindingAdapterPosition();
        // -1 is RecyclerView.NO_POSITION, which is returned when the holder is not bound to a
        // current item, for example during removal.
        if (pos == -1) return;
        SelectionListAdapter a = adapter;
        int selected = ((SubtitleOptionItem) a.items.get(pos)).value;
        int current = a.selectedPosition;
        if (current == selected) return;
        int oldPos = -1;
        // Each search takes the first row whose value matches; a value with no row leaves -1, and
        // no row is refreshed for it.
        for (int i = 0; i < a.items.size(); i++) {
            if (((SubtitleOptionItem) a.items.get(i)).value == current) { oldPos = i; break; }
        }
        a.selectedPosition = selected;
        int newPos = -1;
        for (int i = 0; i < a.items.size(); i++) {
            if (((SubtitleOptionItem) a.items.get(i)).value == selected) { newPos = i; break; }
        }
        if (oldPos >= 0) a.notifyItemChanged(oldPos);
        if (newPos >= 0) a.notifyItemChanged(newPos);
        if (a.getListener() != null) {
            PinDialogState self = (PinDialogState) a.getListener();
            switch (self.mode) {
                // The mode decides which of the four style arguments the new value fills: the
                // first for mode 0, the fourth for mode 1 and the second otherwise. The other
                // three are taken in order from value2Holder to value4Holder.
                case 0: {
                    ((int[]) self.valueHolder)[0] = selected;
                    int bgAlphaIndex = ((int[]) self.value2Holder)[0];
                    int windowAlphaIndex = ((int[]) self.value3Holder)[0];
                    int effectIndex = ((int[]) self.value4Holder)[0];
                    VideoPlayerActivity.applySubtitleStyle((TextView) self.targetView, selected, bgAlphaIndex, windowAlphaIndex, effectIndex);
                    break;
                }
                case 1: {
                    ((int[]) self.valueHolder)[0] = selected;
                    int fgColorIndex = ((int[]) self.value2Holder)[0];
                    int bgAlphaIndex = ((int[]) self.value3Holder)[0];
                    int windowAlphaIndex = ((int[]) self.value4Holder)[0];
                    VideoPlayerActivity.applySubtitleStyle((TextView) self.targetView, fgColorIndex, bgAlphaIndex, windowAlphaIndex, selected);
                    break;
                }
                default: {
                    ((int[]) self.valueHolder)[0] = selected;
                    int fgColorIndex = ((int[]) self.value2Holder)[0];
                    int effectIndex = ((int[]) self.value3Holder)[0];
                    int windowAlphaIndex = ((int[]) self.value4Holder)[0];
                    VideoPlayerActivity.applySubtitleStyle((TextView) self.targetView, fgColorIndex, selected, effectIndex, windowAlphaIndex);
                    break;
                }
            }
        }

    }
}
