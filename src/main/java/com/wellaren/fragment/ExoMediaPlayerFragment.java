/*
 * Drives the shared player, taken from the application's media manager, from a bottom sheet: the
 * toolbar title follows the current media item, a tap on the toolbar expands or collapses the
 * sheet, and a tab row swaps the child playlist fragment for one with the chosen filter. The
 * fragment adds itself as a player listener in onViewCreated and removes itself in onDestroyView.
 * It also serves as the playlist's scroll callbacks, so scrolling the playlist hides or shows the
 * player controls. One main-thread handler runs two timed jobs: a once-a-second refresh of the
 * playlist's download states while resumed, and the sleep timer, whose running, paused and
 * end-of-episode flags and whose deadline or remaining time live in fields. Static helpers take
 * the fragment as an argument to rewind, fast forward or open the speed picker.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;

import java.util.ArrayList;
import java.util.Locale;

import app.ui.click.PlayerMenuItemClickListener;
import common.widget.bottomsheet.menu.BottomSheetMenu;

/**
 * The player screen in MainActivity's player sheet (tag "bottom_sheet_frame"): its bar is the mini
 * player while the sheet is collapsed; open, it shows the player, the playlist with its filters, the
 * player menu (rewind, fast forward, speed), the sleep timer and the cast button.
 */
public class ExoMediaPlayerFragment extends Fragment implements ObservableScrollViewCallbacks, Player.Listener {

    /**
     * Seek steps in milliseconds: 10 seconds back, 30 seconds forward.
     */
    private static final long REWIND_MS = 10000;
    private static final long FAST_FORWARD_MS = 30000;
    /**
     * A tab's position indexes this array, and its label is the entry at the same index in
     * FILTER_NAMES, so both arrays must keep the same length and order.
     */
    private static final ExoMediaPlaylistFragment.PlaylistFilter[] FILTERS = {
            ExoMediaPlaylistFragment.PlaylistFilter.All, ExoMediaPlaylistFragment.PlaylistFilter.Channel,
            ExoMediaPlaylistFragment.PlaylistFilter.Video, ExoMediaPlaylistFragment.PlaylistFilter.Audio,
            ExoMediaPlaylistFragment.PlaylistFilter.Favorite, ExoMediaPlaylistFragment.PlaylistFilter.History,
            ExoMediaPlaylistFragment.PlaylistFilter.Download};
    private static final int[] FILTER_NAMES = {R.string.playlist_all, R.string.playlist_channel, R.string.playlist_video,
            R.string.playlist_audio, R.string.playlist_starred, R.string.playlist_played, R.string.playlist_downloaded};

    private ApplicationContext appContext;
    /**
     * Obtained from the media manager rather than created here; this fragment only attaches its
     * view and listener and never releases the player.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private Toolbar toolbar;
    /**
     * The sleep timer and the download refresh are both posted here, so they run on the main
     * thread, where they can touch views and the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Running lasts from startSleepTimer until stopSleepTimer; paused only applies to a timed
     * countdown, never to end-of-episode mode.
     */
    private boolean sleepTimerRunning;
    private boolean sleepTimerEndOfEpisode;
    private boolean sleepTimerPaused;
    /** While counting: when the timer goes off (uptime); while paused: the time that was left. */
    private long sleepTimerDeadline;
    /**
     * Milliseconds left, captured by pauseSleepTimer; resumeSleepTimer turns it back into a
     * deadline.
     */
    private long sleepTimerLeft;

    /**
     * Posted for sleepTimerDeadline by start and resume; after it pauses playback it clears the
     * flags, so the timer then reads as not running.
     */
    private final Runnable sleepTimerExpired = new Runnable() {
        @Override
        public void run() {
            player.pause();
            stopSleepTimer();
        }
    };

    /**
     * Reposts itself every second from onResume until onPause removes it, which ends the chain; a
     * playlist that is absent or not resumed is skipped for that tick.
     */
    private final Runnable refreshDownloads = new Runnable() {
        @Override
        public void run() {
            ExoMediaPlaylistFragment playlist = getPlaylist();
            if (playlist != null && playlist.isResumed())
                playlist.refreshDownloadStates();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        player = appContext.mediaManager.getPlayer();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exo_mediaplayer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(appContext.themeManager.getBackgroundColor());
        toolbar = view.findViewById(R.id.player_toolbar);
        toolbar.inflateMenu(R.menu.exo_player_cast);
        // The cast button shows even while no device is there to cast to.
        MediaRouteActionProvider cast = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.media_route_menu_item));
        // Only routes that support remote playback are offered by the cast button.
        cast.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
        cast.setAlwaysVisible(true);
        toolbar.setOnClickListener(v -> toggleSheet());
        view.findViewById(R.id.player_timer).setOnClickListener(v -> ExoMediaPlayerTimerFragment.newInstance().show(getParentFragmentManager(), "sleep_timer"));
        view.findViewById(R.id.player_more).setOnClickListener(v -> showMenu());
        playerView = view.findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // Paired with the removal in onDestroyView, so callbacks that update the toolbar only
        // arrive while the view exists.
        player.addListener(this);
        showTitle();

        TabLayout filters = view.findViewById(R.id.player_filters);
        // The tabs are added before the selection listener is attached, so adding them triggers no
        // showPlaylist call.
        for (int name : FILTER_NAMES)
            filters.addTab(filters.newTab().setText(name));
        filters.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPlaylist(FILTERS[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // After the view is recreated, the child fragment manager may still hold a playlist; it is
        // kept and only rewired to this fragment's callbacks. Otherwise the first filter, All, is
        // loaded.
        if (getPlaylist() == null)
            showPlaylist(FILTERS[0]);
        else
            getPlaylist().scrollCallbacks = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refreshDownloads);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshDownloads);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.removeListener(this);
        playerView.setPlayer(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sleep timer is cancelled only when the fragment itself is destroyed, not with its
        // view, so it keeps counting while the view is gone.
        handler.removeCallbacks(sleepTimerExpired);
    }

    private ExoMediaPlaylistFragment getPlaylist() {
        // Null until showPlaylist has committed a playlist or the manager has restored one.
        return (ExoMediaPlaylistFragment) getChildFragmentManager().findFragmentById(R.id.player_playlist);
    }

    private void showPlaylist(ExoMediaPlaylistFragment.PlaylistFilter filter) {
        ExoMediaPlaylistFragment playlist = new ExoMediaPlaylistFragment();
        playlist.filter = filter;
        playlist.scrollCallbacks = this;
        // commitNow applies the replace at once, so getPlaylist sees the new fragment immediately;
        // allowing state loss lets a tab tap after the state is saved still switch lists.
        getChildFragmentManager().beginTransaction().replace(R.id.player_playlist, playlist).commitNowAllowingStateLoss();
    }

    private void showTitle() {
        String title = appContext.mediaManager.getTitle();
        toolbar.setTitle(title != null ? title : getString(R.string.player_nothing_playing));
    }

    /** A tap on the bar opens the collapsed sheet, with the playlist reloaded, and collapses the open one. */
    private void toggleSheet() {
        // The behavior belongs to this fragment view's parent, the sheet container.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from((View) requireView().getParent());
        // Any state other than expanded, including dragging or settling, counts as closed, so a
        // tap then expands the sheet.
        boolean open = sheet.getState() != BottomSheetBehavior.STATE_EXPANDED;
        // the playlist was loaded when the player came up; feeds may have brought items since
        if (open && getPlaylist() != null && getPlaylist().isAdded())
            getPlaylist().reloadItems();
        sheet.setState(open ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void showMenu() {
        boolean dark = appContext.themeManager.isDarkTheme();
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(requireActivity(), dark ? R.style.MenuSheetDialog_Dark : R.style.MenuSheetDialog_Light);
        BottomSheetMenu menu = new BottomSheetMenu(requireActivity(), BottomSheetMenu.MenuStyle.LIST, null, new PlayerMenuItemClickListener(this, dialog), dark);
        menu.inflateMenu(R.menu.exo_player_more, new ArrayList<Integer>());
        menu.setBackgroundResource(dark ? R.drawable.menu_sheet_background_dark : R.drawable.menu_sheet_background_light);
        dialog.setContentView(menu);
        dialog.show();
    }

    public static void rewind(ExoMediaPlayerFragment f) {
        // Clamped at zero: rewinding from 4 seconds seeks to 0, not to -6 seconds.
        f.player.seekTo(Math.max(0, f.player.getCurrentPosition() - REWIND_MS));
    }

    public static void fastForward(ExoMediaPlayerFragment f) {
        long position = f.player.getCurrentPosition() + FAST_FORWARD_MS;
        // ExoPlayer reports a negative duration while it is unknown, so the clamp applies only to
        // a positive duration; e.g. at 50 seconds of a 60-second item, 80 seconds becomes 60.
        long duration = f.player.getDuration();
        f.player.seekTo(duration > 0 ? Math.min(position, duration) : position);
    }

    public static void showPlaybackSpeed(ExoMediaPlayerFragment f) {
        ExoMediaPlayerSpeedFragment.newInstance().show(f.getParentFragmentManager(), "playback_speed");
    }

    // region sleep timer

    public boolean isSleepTimerRunning() {
        return sleepTimerRunning;
    }

    public boolean isSleepTimerEndOfEpisode() {
        // stopSleepTimer leaves the end-of-episode flag set, so the flag only counts while the
        // timer runs.
        return sleepTimerRunning && sleepTimerEndOfEpisode;
    }

    /** Pauses playback after minutes, or, with endOfEpisode, when the episode ends. */
    public void startSleepTimer(int minutes, boolean endOfEpisode) {
        // Any earlier timer is cancelled first, so at most one expiry stays posted.
        stopSleepTimer();
        sleepTimerRunning = true;
        sleepTimerEndOfEpisode = endOfEpisode;
        if (!endOfEpisode) {
            // uptimeMillis is the time base Handler.postAtTime uses; 15 minutes adds 900000 ms,
            // computed in long so a large minute count does not overflow int.
            sleepTimerDeadline = SystemClock.uptimeMillis() + minutes * 60000L;
            handler.postAtTime(sleepTimerExpired, sleepTimerDeadline);
        }
    }

    public void pauseSleepTimer() {
        // Only a running, timed countdown that is not already paused can pause; a second pause
        // would compute the remainder from a stale deadline.
        if (!sleepTimerRunning || sleepTimerEndOfEpisode || sleepTimerPaused)
            return;
        sleepTimerPaused = true;
        // E.g. with the deadline at uptime 1000000 and now at 940000, 60000 ms are left.
        sleepTimerLeft = sleepTimerDeadline - SystemClock.uptimeMillis();
        handler.removeCallbacks(sleepTimerExpired);
    }

    public void resumeSleepTimer() {
        // Only a paused timer resumes, and only a timed countdown can be paused, so end-of-episode
        // mode is never scheduled here.
        if (!sleepTimerPaused)
            return;
        sleepTimerPaused = false;
        sleepTimerDeadline = SystemClock.uptimeMillis() + sleepTimerLeft;
        handler.postAtTime(sleepTimerExpired, sleepTimerDeadline);
    }

    public void stopSleepTimer() {
        handler.removeCallbacks(sleepTimerExpired);
        sleepTimerRunning = false;
        sleepTimerPaused = false;
    }

    public void resetSleepTimer() {
        // Unlike stopSleepTimer, this also clears end-of-episode mode and the stored times.
        stopSleepTimer();
        sleepTimerEndOfEpisode = false;
        sleepTimerDeadline = 0;
        sleepTimerLeft = 0;
    }

    /** The time left as "mm:ss" (or "h:mm:ss"); null while no countdown runs. */
    public String getSleepTimerRemaining() {
        if (!sleepTimerRunning || sleepTimerEndOfEpisode)
            return null;
        // While paused, the frozen remainder is shown; otherwise the time until the deadline.
        long left = sleepTimerPaused ? sleepTimerLeft : sleepTimerDeadline - SystemClock.uptimeMillis();
        // Rounds up to whole seconds, so 59001 ms shows 01:00 and only zero shows 00:00; a passed
        // deadline, e.g. -2000 ms, clamps to 0.
        long seconds = Math.max(0, (left + 999) / 1000);
        // E.g. 3725 seconds gives "1:02:05" and 125 seconds gives "02:05"; below an hour the
        // minutes never exceed 59.
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // endregion

    // region player and playlist events

    @Override
    public void onPlaybackStateChanged(int state) {
        // The end-of-episode timer ends when playback reaches its end; it needs no pause, because
        // playback has already stopped.
        if (state == Player.STATE_ENDED && isSleepTimerEndOfEpisode())
            stopSleepTimer();
    }

    @Override
    public void onMediaItemTransition(@Nullable com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
        // The toolbar title follows each change of media item.
        showTitle();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /** Reading on in the playlist hides the player's controls; scrolling back shows them. */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An UP state hides the controls, DOWN shows them, and any other state leaves them as they
        // are.
        if (scrollState == ScrollState.UP)
            playerView.hideController();
        else if (scrollState == ScrollState.DOWN)
            playerView.showController();
    }

    // endregion
}
