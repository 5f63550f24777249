package com.wellaren.context;

import lib.app.config.type.ScreenType;

/**
 * Stand-in for the ad service (interstitials by screen and navigation count): it records the calls and
 * shows no ads.
 */
public class AdManager {
    public ScreenType screenType;
    public int navigationCount;

    public void resetScreen() {
        // Null means no screen type is set; the next setScreenType call sets one again.
        screenType = null;
    }

    public void setScreenType(ScreenType type) {
        screenType = type;
    }

    public void onNavigation() {
        navigationCount++;
    }

    /**
     * This always returns false, so every user counts as one who sees ads.
     */
    public boolean isAdFree() {
        return false;
    }
}
