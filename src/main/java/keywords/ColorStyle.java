/*
 * Shows recent search keywords as chips followed by one clear-all chip. setKeywords replaces the
 * list with a copy and redraws. The count includes the extra chip only while enabled is true and
 * the list is not empty. Clicks go to whichever listener is set at click time, so listeners may be
 * set before or after binding.
 */
package keywords;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent search keywords of the global search, as a row of chips; a last chip clears them all.
 * Choosing a keyword hands it to the keyword listener.
 */
public final class ColorStyle extends RecyclerView.Adapter<ColorStyle.KeywordHolder> {

    public interface OnKeywordClickListener {
        void onKeywordClick(String keyword);
    }

    public interface OnClearAllClickListener {
        void onClearAllClick();
    }

    /**
     * Holds a copy made by setKeywords, so later changes to the caller's list do not show here.
     */
    public List<String> keywords = new ArrayList<>();
    public boolean enabled;
    public Context context;
    /** The keyword dialog open over the chips, closed once a keyword is removed (DispatchClickListener kind 20). */
    public android.app.Dialog dialog;
    public OnKeywordClickListener keywordClickListener;
    public OnClearAllClickListener clearAllClickListener;

    public final void setOnKeywordClickListener(OnKeywordClickListener listener) {
        keywordClickListener = listener;
    }

    public final void setOnClearAllClickListener(OnClearAllClickListener listener) {
        clearAllClickListener = listener;
    }

    public final void setKeywords(List<String> newKeywords) {
        keywords = new ArrayList<>(newKeywords != null ? newKeywords : new ArrayList<>());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With three keywords this gives 4 items: positions 0 to 2 for keywords and 3 for
        // clear-all. Disabled or empty gives 0, which hides the row entirely.
        return enabled && !keywords.isEmpty() ? keywords.size() + 1 : 0;
    }

    @Override
    public KeywordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new KeywordHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_keyword, parent, false));
    }

    @Override
    public void onBindViewHolder(KeywordHolder holder, int position) {
        // The position just past the last keyword is the clear-all chip.
        if (position == keywords.size()) {
            holder.text.setText(R.string.search_clear_keywords);
            holder.itemView.setOnClickListener(v -> {
                if (clearAllClickListener != null) clearAllClickListener.onClearAllClick();
            });
            return;
        }
        String keyword = keywords.get(position);
        holder.text.setText(keyword);
        // Each bind replaces the click listener, so a recycled chip reports its new keyword, not
        // the one it showed before.
        holder.itemView.setOnClickListener(v -> {
            if (keywordClickListener != null) keywordClickListener.onKeywordClick(keyword);
        });
    }

    public static final class KeywordHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public KeywordHolder(View itemView) {
            super(itemView);
            // The item layout's root must be a TextView, since the whole item view is cast to one.
            text = (TextView) itemView;
        }
    }
}
