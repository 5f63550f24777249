package com.afollestad.materialdialogs;

/**
 * Stand-in for the material-dialogs theme choice (see MaterialDialog).
 * Without one the dialog follows the app's theme; DARK gives a dark dialog.
 */
public enum Theme {
    /**
     * The library also has LIGHT.
     */
    DARK
}
