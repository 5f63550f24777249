package com.wellaren.view.observablescrollview;

public class ScrollUtils {
    /** The value limited to the range min..max. */
    public static float getFloat(float value, float min, float max) {
        // Example: getFloat(5, 0, 3) = 3; with min > max the result is always max.
        return Math.min(max, Math.max(min, value));
    }
}
