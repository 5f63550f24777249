package com.wellaren.context;

/**
 * Stand-in for the analytics service: it records the last screen reported and sends nothing.
 */
public class Analytics {
    public String lastScreen;

    /**
     * Each call overwrites the previous name, so only the latest one is kept.
     */
    public void trackScreen(String screenName) {
        lastScreen = screenName;
    }
}
