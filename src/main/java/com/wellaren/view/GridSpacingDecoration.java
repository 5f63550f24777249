package com.wellaren.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a grid: half the spacing on every side of each cell (so cells are one spacing apart),
 * plus extra space above the first row and below the last row (all in px).
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int startEdge;
    private final int endEdge;

    public GridSpacingDecoration(int spacing, int startEdge, int endEdge) {
        this.spacing = spacing;
        this.startEdge = startEdge;
        this.endEdge = endEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer halving drops a pixel on odd spacing: 9 gives 4 per side, 8 between cells.
        int half = spacing / 2;
        outRect.set(half, half, half, half);
        int position = parent.getChildAdapterPosition(view);
        // Views with no adapter position keep just the half spacing.
        if (position == RecyclerView.NO_POSITION)
            return;
        if (rowOf(parent, position) == 0)
            outRect.top += startEdge;
        // A row can hold several items, so the last row is matched by row index, not by position.
        if (rowOf(parent, position) == rowOf(parent, state.getItemCount() - 1))
            outRect.bottom += endEdge;
    }

    /** The row of a position; every position is a row of its own outside a grid. */
    static int rowOf(RecyclerView parent, int position) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any layout other than a grid puts one item in each row.
        if (!(lm instanceof GridLayoutManager))
            return position;
        GridLayoutManager grid = (GridLayoutManager) lm;
        return grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount());
    }
}
