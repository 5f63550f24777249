package com.wellaren.fragment;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a list scrolls down near its end. A page counts as loaded once the item
 * count has grown; until then no further page is asked for.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    /** Items left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int previousTotal;
    /**
     * Starts true, so nothing is asked for until the first items arrive and the count grows past
     * 0.
     */
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessRecyclerOnScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only downward scrolls count. Upward scrolls and passes with dy 0 never ask for a page.
        if (dy <= 0)
            return;
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount < previousTotal) {
            // the list was loaded again from its first page
            previousTotal = totalItemCount;
            currentPage = 1;
            loading = false;
        }
        // The count grew, so the page asked for has arrived. If it never grows (an empty page), no
        // further page is asked for.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // For example, with 50 items and the last visible at 45, 45 + 5 >= 50 asks for page 2.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int currentPage);
}
