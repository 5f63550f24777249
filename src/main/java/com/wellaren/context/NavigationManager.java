package com.wellaren.context;

import com.wellaren.activity.MainActivity;

/**
 * Navigation requests from anywhere in the app, forwarded to the MainActivity on screen (it
 * registers itself in onCreate and unregisters in onDestroy).
 */
public class NavigationManager {
    /**
     * The field is static, so every NavigationManager instance forwards to the same activity.
     */
    private static MainActivity activity;

    public static void register(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public static void unregister(MainActivity mainActivity) {
        // If an older activity is destroyed after a newer one registered, the newer one stays
        // registered.
        if (activity == mainActivity)
            activity = null;
    }

    /** The MainActivity on screen, or null. */
    public static MainActivity getActivity() {
        return activity;
    }

    public void openSearch(String query, boolean selectQuery) {
        // With no activity registered, the request is dropped.
        if (activity != null)
            activity.openSearch(query, selectQuery);
    }

    public void updateModule(Long moduleId, boolean refresh) {
        if (activity != null)
            activity.updateModule(moduleId, refresh);
    }
}
