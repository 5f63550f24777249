// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): the kit's logger.
package com.twitter.sdk.android.core;

/** Keeps the least android.util.Log priority the kit would log at; the stand-in logs nothing. */
public class DefaultLogger {
    public final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
