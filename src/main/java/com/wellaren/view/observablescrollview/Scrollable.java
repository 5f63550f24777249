package com.wellaren.view.observablescrollview;

/** A view whose vertical scroll position can be read. */
public interface Scrollable {
    /**
     * Pixels the content is scrolled from its top; larger means further down.
     */
    int getCurrentScrollY();
}
