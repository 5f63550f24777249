/*
 * Handles picks from the player's bottom-sheet menu. It closes the dialog if it is showing, then
 * sends the item id to the matching static fragment action: rewind, fast forward or playback
 * speed.
 */
package app.ui.click;

import android.view.MenuItem;

import com.wellaren.R;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;

import common.widget.bottomsheet.menu.BottomSheetMenu;

public class PlayerMenuItemClickListener implements BottomSheetMenu.OnMenuItemClickListener {
    public final ExoMediaPlayerFragment fragment;
    public final MenuBottomSheetDialog dialog;

    public PlayerMenuItemClickListener(ExoMediaPlayerFragment fragment, MenuBottomSheetDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The sheet is dismissed before any action runs, whichever item was chosen.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (item.getItemId() == R.id.menu_fast_rewind) {
            ExoMediaPlayerFragment.rewind(fragment);
        } else if (item.getItemId() == R.id.menu_fast_forward) {
            ExoMediaPlayerFragment.fastForward(fragment);
        } else if (item.getItemId() == R.id.menu_exo_playback_speed) {
            ExoMediaPlayerFragment.showPlaybackSpeed(fragment);
        }

        // True is returned for every item, including ids that match no branch, so the menu treats
        // each click as handled.
        return true;
    }
}
