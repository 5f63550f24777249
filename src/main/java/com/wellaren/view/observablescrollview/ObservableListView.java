/*
 * Turns a ListView's scroll and touch events into ObservableScrollViewCallbacks events. An
 * ACTION_DOWN in onInterceptTouchEvent starts a gesture: it sets dragging and firstScroll and
 * resets the direction. Each onScroll that changes the estimated offset updates the direction and
 * reports the offset. ACTION_UP or ACTION_CANCEL in onTouchEvent ends the drag and reports the
 * last direction.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/** A ListView that reports its scroll position, direction and touches to its callbacks. */
public class ObservableListView extends ListView implements Scrollable {
    private ObservableScrollViewCallbacks callbacks;
    private ScrollState scrollState = ScrollState.STOP;
    private int prevScrollY;
    private boolean dragging;
    /**
     * True from ACTION_DOWN until the first reported offset change of that gesture.
     */
    private boolean firstScroll;

    public ObservableListView(Context context) {
        super(context);
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                int scrollY = getCurrentScrollY();
                // Calls that leave the offset unchanged send no callback and keep firstScroll set.
                if (scrollY == prevScrollY)
                    return;
                // A larger offset means the content moved up: 300 to 340 gives UP.
                scrollState = scrollY > prevScrollY ? ScrollState.UP : ScrollState.DOWN;
                prevScrollY = scrollY;
                if (callbacks != null)
                    callbacks.onScrollChanged(scrollY, firstScroll, dragging);
                firstScroll = false;
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Rows above the first visible one are counted at its height. */
    @Override
    public int getCurrentScrollY() {
        View first = getChildAt(0);
        // Example: first visible position 3, child height 100 and top -40 give 3*100 + 40 = 340.
        // With no children the offset is 0.
        return first == null ? 0 : getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The DOWN reaches onInterceptTouchEvent before any child can consume it, so each gesture
        // starts here. The super result keeps ListView's own interception.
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
        // The direction sent comes from the last changed onScroll, or is STOP when the gesture did
        // not move the list.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (callbacks != null)
                callbacks.onUpOrCancelMotionEvent(scrollState);
        }
        return super.onTouchEvent(ev);
    }
}
