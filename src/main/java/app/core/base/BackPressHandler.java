package app.core.base;

/**
 * A screen that handles Back itself; MainActivity asks it first.
 */
public interface BackPressHandler {
    /** Returns true when the screen consumed Back. */
    boolean handleBackPress();
}
