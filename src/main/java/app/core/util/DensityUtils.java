/*
 * Rounds dp times screen density: 10 dp at density 2.75 is 27.5, giving 28.
 */
package app.core.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
