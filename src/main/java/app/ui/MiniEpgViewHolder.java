/*
 * Holds the views of one mini EPG row and updates its download bar and selection highlight.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DownloadProgress;

public final class MiniEpgViewHolder extends RecyclerView.ViewHolder {
    /**
     * These public view fields are not set by the constructor; they must be assigned before the
     * update methods run.
     */
    public TextView nameView;
    public TextView countView;
    public ProgressBar progressBar;

    // Méthode pour mettre à jour la progression
    public final void updateProgress(DownloadProgress downloadProgress) {
        ProgressBar progressBar = this.progressBar;
        // The bar shows only for a non-null, active and valid progress value; anything else hides
        // it with GONE, so it takes no space in the row.
        if (downloadProgress != null && downloadProgress.active && downloadProgress.isValid()) {
            progressBar.setProgress(downloadProgress.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
        }
    }

    // Méthode pour forcer la mise à jour de l'état de sélection
    public final void updateSelectionState(boolean selected) {
        // Both the row and its count text get the state, so selector drawables on either one can
        // react.
        this.itemView.setSelected(selected);
        this.countView.setSelected(selected);
        Log.v("MiniEpgAdapter", "ViewHolder " + getBindingAdapterPosition() + " - updateSelectionState: " + selected);
    }

    public MiniEpgViewHolder(View itemView) {
        super(itemView);
    }
}
