package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose scrolling content may be any of several descendants: pulling down
 * refreshes only while none of the shown ones can scroll further up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ids are looked up among descendants on every check, so the views may be added later.
     */
    public void setSwipeableChildren(int... viewIds) {
        swipeableChildren = viewIds;
    }

    @Override
    public boolean canChildScrollUp() {
        // Without ids, SwipeRefreshLayout's own check applies.
        if (swipeableChildren == null)
            return super.canChildScrollUp();
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // -1 asks about scrolling up. Hidden views are skipped, so a list that is not shown
            // cannot block the refresh.
            if (child != null && child.isShown() && child.canScrollVertically(-1))
                return true;
        }
        return false;
    }
}
