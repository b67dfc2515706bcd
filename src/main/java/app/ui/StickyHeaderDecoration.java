/*
 * Draws a pinned section header over the top of a grouped list. Each frame it reads the group name
 * and count from the first visible row's section views and copies them into one reused header
 * view, which is measured to the list width. On first use it pads the list top by the header
 * height so the first row is not covered. When the next row rises into the header area, the header
 * is drawn shifted up by the overlap, so it looks pushed out.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.GroupedAdapter;

import com.oscar.flix.R;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    public final GroupedAdapter adapter;
    public final Paint dividerPaint;
    /**
     * Inflated once on the first draw and reused for every later frame.
     */
    public View stickyHeader;
    /**
     * Stays -1 until the header is first measured, then holds its measured height.
     */
    public int headerHeight = -1;
    /**
     * Makes sure the top padding is changed at most once, even if the header height changes later.
     */
    public boolean paddingApplied = false;

    // Constructeur : accepte l'adapter et initialise le Paint
    public StickyHeaderDecoration(GroupedAdapter adapter) {
        this.adapter = adapter;
        this.dividerPaint = new Paint();
        // Opaque fill drawn behind the header so rows scrolling under it do not show through.
        this.dividerPaint.setColor(0xFF1A1A1A);
    }


    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        // With no rows there is nothing to label, so no header is drawn.
        if (this.adapter.rows.size() == 0) {
            return;
        }
        RecyclerView.LayoutManager adapter = recyclerView.getLayoutManager();
        // Positions come from LinearLayoutManager; any other layout manager gets no header.
        if (!(adapter instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) adapter;
        int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
        if (firstPosition == -1) return;

        View firstView = linearLayoutManager.findViewByPosition(firstPosition);
        if (firstView == null) return;
        TextView tvSectionGroupName = (TextView) firstView.findViewById(R.id.tvSectionGroupName);
        TextView tvSectionGroupCount = (TextView) firstView.findViewById(R.id.tvSectionGroupCount);
        // If the first visible row lacks the section views, nothing is drawn this frame, and the
        // header shows again once a row with them is first.
        if (tvSectionGroupName == null || tvSectionGroupCount == null) {
            return;
        }
        String groupName = tvSectionGroupName.getText().toString();
        String groupCount = tvSectionGroupCount.getText().toString();
        if (this.stickyHeader == null) {
            View headerView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.sticky_header_layout, recyclerView, false);
            TextView tvStickyGroupName = (TextView) headerView.findViewById(R.id.tvStickyGroupName);
            TextView tvStickyGroupCount = (TextView) headerView.findViewById(R.id.tvStickyGroupCount);
            if (tvStickyGroupName != null && tvStickyGroupCount != null) {
                tvStickyGroupName.setText(groupName);
                tvStickyGroupCount.setText(groupCount);
            }
            // Width is fixed to the list and height is left to the content; layout() then puts the
            // header at 0,0 so it can be drawn directly on the canvas.
            headerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            this.stickyHeader = headerView;
        } else {
            TextView tvStickyGroupName2 = (TextView) this.stickyHeader.findViewById(R.id.tvStickyGroupName);
            TextView tvStickyGroupCount2 = (TextView) this.stickyHeader.findViewById(R.id.tvStickyGroupCount);
            if (tvStickyGroupName2 != null && tvStickyGroupCount2 != null) {
                tvStickyGroupName2.setText(groupName);
                tvStickyGroupCount2.setText(groupCount);
            }
            this.stickyHeader.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.stickyHeader.layout(0, 0, this.stickyHeader.getMeasuredWidth(), this.stickyHeader.getMeasuredHeight());
        }
        // Both branches above leave stickyHeader set, so this return is not reached.
        if (this.stickyHeader == null) {
            return;
        }
        int measuredHeight = this.stickyHeader.getMeasuredHeight();
        this.headerHeight = measuredHeight;
        if (!this.paddingApplied && measuredHeight > 0) {
            // Padding is only added when the current top padding is smaller than the header;
            // clipToPadding off lets rows still draw under the padded area while scrolling.
            if (recyclerView.getPaddingTop() < this.headerHeight) {
                recyclerView.setClipToPadding(false);
                recyclerView.setPadding(recyclerView.getPaddingLeft(), this.headerHeight, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            }
            this.paddingApplied = true;
        }
        View nextView = linearLayoutManager.findViewByPosition(firstPosition + 1);
        int offset = 0;
        if (nextView != null) {
            int top = nextView.getTop();
            int height = this.headerHeight;
            // Example: with a header 60 px tall and the next row's top at 45, the offset is -15,
            // so the header covers -15 to 45 and meets that row.
            if (top < height) {
                offset = top - height;
            }
        }
        canvas.drawRect(0.0f, offset, recyclerView.getWidth(), offset + this.headerHeight, this.dividerPaint);
        // Saving and restoring the canvas keeps the shift local to the header, so later
        // decorations are drawn in normal coordinates.
        canvas.save();
        canvas.translate(0.0f, offset);
        this.stickyHeader.draw(canvas);
        canvas.restore();
    }
}
