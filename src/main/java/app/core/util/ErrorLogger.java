package app.core.util;

import android.util.Log;

/**
 * Records caught throwables in the log; never throws.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Throwable t) {
        // String.valueOf turns a null throwable into the text "null" instead of throwing.
        Log.e(TAG, String.valueOf(t), t);
    }
}
