package com.wellaren.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a grid with equal gaps: the same spacing between cells and at the left and right
 * edges, with the top and bottom space given for the first and last rows (all in px).
 */
public class GridEqualSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int top;
    private final int bottom;

    public GridEqualSpacingDecoration(int spacing, int top, int bottom) {
        this.spacing = spacing;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, gets no spacing set here.
        if (position == RecyclerView.NO_POSITION)
            return;
        // Any layout other than a grid is treated as a single column.
        int spanCount = 1;
        int column = 0;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
            spanCount = grid.getSpanCount();
            column = grid.getSpanSizeLookup().getSpanIndex(position, spanCount);
        }
        // Each column gives up an equal share, so all cells keep the same width.
        outRect.left = spacing - column * spacing / spanCount;
        // With spacing 12 and 3 columns, the left and right offsets are 12/4, 8/8 and 4/12. Every
        // cell gives up 16 px, and every gap is 12 px.
        outRect.right = (column + 1) * spacing / spanCount;
        int row = GridSpacingDecoration.rowOf(parent, position);
        outRect.top = row == 0 ? top : 0;
        // Only the last row gets bottom. Other rows get spacing below, which forms the gap between
        // rows.
        outRect.bottom = row == GridSpacingDecoration.rowOf(parent, state.getItemCount() - 1) ? bottom : spacing;
    }
}
