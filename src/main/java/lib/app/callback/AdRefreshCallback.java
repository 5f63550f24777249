package lib.app.callback;

/**
 * Reloads a screen's ad banner; MainActivity calls it when the banner must reload.
 */
public interface AdRefreshCallback {
    /**
     * Implementations reload their own banner; no argument says which one.
     */
    void onRefresh();
}
