package com.wellaren.view.observablescrollview;

/** Small helpers for scroll-driven views. */
public final class ScrollUtils {
    private ScrollUtils() {
    }

    /** value clamped to min..max. */
    public static float getFloat(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }
}
