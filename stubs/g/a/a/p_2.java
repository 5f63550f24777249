package g.a.a;

/**
 * Stand-in for the material-dialogs theme choice, under the name the app's code uses (see f).
 * Without one the dialog follows the app's theme; DARK gives a dark dialog.
 */
public enum p_2 {
    DARK
}
