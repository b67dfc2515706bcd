package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing on the right of every item except the last. With 3 items and a spacing of 16, the
 * right offsets are 16, 16 and 0.
 */
public final class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public HorizontalSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // Position de l'élément dans l'adaptateur
        if (position == RecyclerView.NO_POSITION) {
            return; // Si la position n'est pas valide, on ne fait rien.
        }
        // This assumes the RecyclerView has an adapter set.
        int itemCount = parent.getAdapter().getItemCount(); // Nombre total d'éléments dans l'adaptateur
        if (position < itemCount - 1) {
            outRect.right = spacing; // Ajouter un espacement après l'élément
        }
    }
}
