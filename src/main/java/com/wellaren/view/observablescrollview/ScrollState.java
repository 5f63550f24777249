package com.wellaren.view.observablescrollview;

/** Which way a drag moved the content: UP when the list scrolled further down, DOWN back to its top. */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
