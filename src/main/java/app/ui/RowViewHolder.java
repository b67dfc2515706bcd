/*
 * Plain RecyclerView holder that keeps only the row view, with no extra fields.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RowViewHolder extends RecyclerView.ViewHolder {
   public RowViewHolder(View view) {
      super(view);
   }
}
