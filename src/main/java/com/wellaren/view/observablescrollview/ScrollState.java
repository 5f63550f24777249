package com.wellaren.view.observablescrollview;

/** Direction of the last scroll: UP = the content moved up (the list scrolled further down). */
public enum ScrollState {
    /**
     * Set on every touch down until the next scroll change.
     */
    STOP,
    UP,
    DOWN
}
