package app;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Diff of two snapshots of one list (kind 0: the search results before and after a page is
 * appended); an item is the same when it is equal to the other.
 */
public final class ListDiffCallback extends DiffUtil.Callback {
    public final List oldItems;
    public final List newItems;
    public final int kind;

    public ListDiffCallback(List oldItems, List newItems, int kind) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.kind = kind;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return areItemsTheSame(oldItemPosition, newItemPosition);
    }
}
