package com.wellaren.view.observablescrollview;

/** Scroll and touch events of an observable scrolling view. */
public interface ObservableScrollViewCallbacks {
    /**
     * firstScroll: first change since touch down; dragging: finger still down.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
