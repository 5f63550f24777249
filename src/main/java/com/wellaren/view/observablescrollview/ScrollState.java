package com.wellaren.view.observablescrollview;

/** Direction of the last drag: UP = the list moved on towards its end, DOWN = back towards its start. */
public enum ScrollState {
    STOP, UP, DOWN
}
