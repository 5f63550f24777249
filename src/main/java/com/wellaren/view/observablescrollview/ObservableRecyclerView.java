/*
 * Reports a RecyclerView's scroll offset, direction and touch gestures to
 * ObservableScrollViewCallbacks. These events share state between onScrolled and the touch
 * handlers. ACTION_DOWN in onInterceptTouchEvent starts a gesture, onScrolled reports each scroll,
 * and ACTION_UP or ACTION_CANCEL in onTouchEvent ends it with the last direction.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scroll position, direction and touches to its callbacks. */
public class ObservableRecyclerView extends RecyclerView implements Scrollable {
    private ObservableScrollViewCallbacks callbacks;
    private ScrollState scrollState = ScrollState.STOP;
    private int prevScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public int getCurrentScrollY() {
        // The offset comes from the layout manager through computeVerticalScrollOffset, and is 0
        // without a layout manager.
        return computeVerticalScrollOffset();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        int scrollY = getCurrentScrollY();
        // Unlike ObservableListView, every onScrolled call is reported, even with an unchanged
        // offset. Only the direction is kept in that case: 200 to 200 leaves the previous UP or
        // DOWN as it was.
        if (scrollY != prevScrollY)
            scrollState = scrollY > prevScrollY ? ScrollState.UP : ScrollState.DOWN;
        prevScrollY = scrollY;
        if (callbacks != null)
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        // Cleared after the first report, so only the first scroll of a gesture is flagged.
        firstScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            scrollState = ScrollState.STOP;
            if (callbacks != null)
                callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (callbacks != null)
                callbacks.onUpOrCancelMotionEvent(scrollState);
        }
        return super.onTouchEvent(ev);
    }
}
