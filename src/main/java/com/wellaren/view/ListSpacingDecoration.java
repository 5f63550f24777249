package com.wellaren.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Spacing for a list: the spacing between rows, the top space above the first and the bottom space below the last (px). */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int top;
    private final int bottom;

    public ListSpacingDecoration(int spacing, int top, int bottom) {
        this.spacing = spacing;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;
        // Space goes only below rows. The first row gets top above it instead.
        outRect.top = position == 0 ? top : 0;
        // The last row gets bottom instead of spacing. A single item gets both top and bottom.
        outRect.bottom = position == state.getItemCount() - 1 ? bottom : spacing;
    }
}
