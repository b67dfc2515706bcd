/*
 * Turns a change of a group card's switch into a visibility write on the adapter's fragment,
 * finding the group by the holder's current adapter position.
 */
package app.ui;

import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.MixedItemAdapter;

/**
 * Kind 0: the visibility switch of a group card was flipped; the group is shown or hidden.
 */
public final class CheckedChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    public final MixedItemAdapter adapter;
    public final GroupCardHolder holder;
    public final int kind;

    public CheckedChangeListener2(MixedItemAdapter adapter, GroupCardHolder holder, int kind) {
        this.adapter = adapter;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // During layout changes the bound position can be stale or NO_POSITION. These checks stop
        // a lookup past the end of the visibility items and a call when there is no fragment.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION || adapter.fragment == null
                || position >= adapter.getVisibilityItems().size()) {
            return;
        }
        adapter.fragment.setGroupVisible(adapter.getVisibilityItems().get(position), isChecked);
    }
}
