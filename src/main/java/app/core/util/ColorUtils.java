package app.core.util;

import android.graphics.Color;

/**
 * Picks a readable text or icon colour for a background colour.
 */
public class ColorUtils {

    /** Returns Color.BLACK on light backgrounds and Color.WHITE on dark ones. */
    public static int getContrastColor(int backgroundColor) {
        // Weighted brightness from 0 to 255; pure red gives 255 * 299 / 1000 = 76, below 128, so
        // white.
        int brightness = (Color.red(backgroundColor) * 299 + Color.green(backgroundColor) * 587
                + Color.blue(backgroundColor) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** The same for a "#RRGGBB" colour. */
    public static int getContrastColor(String hexBackground) {
        // parseColor throws IllegalArgumentException on text it cannot parse.
        return getContrastColor(Color.parseColor(hexBackground));
    }
}
