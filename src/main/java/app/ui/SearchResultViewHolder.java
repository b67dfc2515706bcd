/*
 * Search-result row holder whose bind attaches click, focus-change and key listeners to the item
 * view. Calling bind again replaces the previous listeners, since a view keeps one listener of
 * each kind.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SearchResultViewHolder extends RecyclerView.ViewHolder {
   public void bind(FavoritesPanelManager item) {
      itemView.setOnClickListener(new com.google.android.material.datepicker.l_2(item, 5));
      itemView.setOnFocusChangeListener(new FocusHighlightListener(3));
      itemView.setOnKeyListener(new KeyNavigationListener(1));
   }

   public SearchResultViewHolder(View view) {
      super(view);
   }
}
