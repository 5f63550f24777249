package com.wellaren.exoplayer;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.NavigationManager;
import com.wellaren.data.FeedItem;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.wellaren.fragment.ExoMediaPlayerFragment;

import java.io.File;

/**
 * Playback for the whole app: one ExoPlayer, shown by the player screen in MainActivity's player sheet
 * (whose bar is the mini player), the speed settings, the ExoPlayer downloads of feed items, and
 * showing or hiding the mini player while lists scroll or pages change.
 */
public class MediaManager {
    private static final String PLAYER_TAG = "bottom_sheet_frame";

    private final ApplicationContext appContext;
    private SimpleExoPlayer player;
    private FeedItem item;
    private String title;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The app's player, created on first use with the speed settings applied. */
    public SimpleExoPlayer getPlayer() {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(appContext)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(ExoDownLoadManger.getSingle().getDataSourceFactory()))
                    .build();
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    appContext.playState = isPlaying ? 1 : 0;
                    // isPlaying is also false while buffering and at the end, so the position is
                    // saved then as well.
                    if (!isPlaying)
                        savePosition();
                }
            });
            // Applied once at creation. Later changes to the settings need a call to
            // applyPlaybackSettings.
            applyPlaybackSettings();
        }
        return player;
    }

    /** Puts the player screen into the player sheet, where its bar shows as the mini player. */
    public void initialize() {
        getPlayer();
        MainActivity activity = NavigationManager.getActivity();
        if (activity == null)
            return;
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag check keeps repeated calls from stacking a second player screen.
        if (fm.findFragmentByTag(PLAYER_TAG) == null) {
            // Allows a commit after the state was saved. If that transaction is lost, the tag
            // check adds the screen again on the next call.
            fm.beginTransaction().replace(R.id.bottom_sheet_player, new ExoMediaPlayerFragment(), PLAYER_TAG).commitAllowingStateLoss();
            try {
                fm.executePendingTransactions();
            } catch (IllegalStateException ex) {
                // Called while the activity's fragments are being set up (a screen's onCreate): the player follows them.
            }
        }
        // Runs on every call. The sheet view must carry a BottomSheetBehavior, or from() throws.
        BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_player))
                .setPeekHeight(activity.getResources().getDimensionPixelSize(R.dimen.player_mini_height));
    }

    /** Plays the feed item's enclosure (from the downloads when it was downloaded) from where it was left. */
    public void play(FeedItem item) {
        Long position = item.getEnclosureCurrentPosition();
        Long duration = item.getEnclosureDuration();
        // Say the duration is 3 600 000 ms. A saved 3 600 000 counts as finished and restarts at
        // 0, while 1 200 000 resumes at 20 minutes.
        boolean finished = position != null && duration != null && position >= duration;
        start(Uri.parse(item.getMediaUrl()), item.getTitle(), position == null || finished ? 0 : position);
        // Must come after start(). start saves the previous item's position and clears item, so
        // setting item earlier would save the wrong item.
        this.item = item;
        appContext.playingFeedItemId = item.getFeedItemId();
        if (item.getFeed() != null)
            appContext.selectedFeedId = item.getFeed().getFeedId();
    }

    public void play(File file) {
        play(file, file.getName());
    }

    private void play(File file, String title) {
        start(Uri.fromFile(file), title, 0);
        // Files have no feed item, so their positions are never saved.
        appContext.playingFeedItemId = null;
    }

    /** The title of what plays, or null. */
    public String getTitle() {
        return title;
    }

    private void start(Uri uri, String title, long position) {
        initialize();
        savePosition();
        item = null;
        this.title = title;
        // A null title becomes an empty media id.
        player.setMediaItem(new MediaItem.Builder().setUri(uri).setMediaId(title == null ? "" : title).build(), position);
        player.prepare();
        player.play();
        show();
    }

    /** Keeps the position of the feed item that plays, which also puts it into the history. */
    private void savePosition() {
        final FeedItem current = item;
        // Skips position 0, so starting new media never overwrites a saved position with 0.
        if (current == null || player.getCurrentPosition() <= 0)
            return;
        // At the end the duration is stored, so the next play() treats the item as finished and
        // starts from 0.
        final long position = player.getPlaybackState() == Player.STATE_ENDED && player.getDuration() != C.TIME_UNSET
                ? player.getDuration() : player.getCurrentPosition();
        current.setEnclosureCurrentPosition(position);
        // The in-memory item is updated at once and the database write runs off the main thread.
        // current is captured, so a later change of item does not affect the write.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> appContext.databaseManager.updateEnclosureCurrentPosition(current.getFeedItemId(), position));
    }

    /** Re-reads the speed settings into the player. */
    public void applyPlaybackSettings() {
        if (player != null)
            player.setPlaybackParameters(new PlaybackParameters(appContext.preferences.isSpeedEnabled() ? appContext.preferences.getPlaybackSpeed() : 1f));
    }

    public void removeDownload(FeedItem item) {
        // ExoDownLoadManger must be initialized first, or the tracker is null.
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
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

    /** Plays a song or video from the device's media library, titled as the library names it. */
    public void play(MediaStoreItem item) {
        // path must be a file system path, because it is played as a file URI.
        play(new File(item.path), item.title);
    }

    private View playerSheet() {
        MainActivity activity = NavigationManager.getActivity();
        return activity == null ? null : activity.findViewById(R.id.bottom_sheet_player);
    }
}
