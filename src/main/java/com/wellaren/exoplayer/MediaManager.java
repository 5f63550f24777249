package com.wellaren.exoplayer;

import android.view.View;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.NavigationManager;
import com.wellaren.entity.mediastore.MediaStoreItem;

/**
 * Playback for the whole app: hands media to the player in MainActivity's player sheet, and shows or
 * hides the mini player (that sheet) while lists scroll or pages change.
 */
public class MediaManager {
    private final ApplicationContext appContext;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Brings the mini player back after hide(). */
    public void show() {
        View sheet = playerSheet();
        if (sheet != null)
            sheet.setVisibility(View.VISIBLE);
    }

    /** Hides the mini player, e.g. while a list scrolls down. */
    public void hide() {
        View sheet = playerSheet();
        if (sheet != null)
            sheet.setVisibility(View.GONE);
    }

    /** Called by the local-media lists before they offer files to play; the player is made on the first play. */
    public void initialize() {
    }

    /** Plays a song or video from the device's media library. */
    public void play(MediaStoreItem item) {
        // TODO(lead): hand on with play(new java.io.File(item.path)) once the player's play(File) is merged
    }

    private View playerSheet() {
        MainActivity activity = NavigationManager.getActivity();
        return activity == null ? null : activity.findViewById(R.id.bottom_sheet_player);
    }
}
