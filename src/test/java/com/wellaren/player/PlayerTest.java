/*
 * Tests MainActivity's player bottom sheet, with audio served by a FeedServer that each test
 * starts and tearDown stops along with the app's shared player. Items built with item are saved
 * into the third feed returned by databaseManager.getFeeds(). openPlayer initializes mediaManager
 * and taps the player toolbar to expand the sheet. The row, titles and waitFor helpers then find
 * playlist rows by title while the main looper is advanced. The tests cover playing a tapped item,
 * the filter tabs, the empty view, the speed wheel and buttons, the sleep timer, paging of a long
 * playlist, and the timer sheet's countdown when it is closed. The helpers are public static so
 * other tests can call them.
 */
package com.wellaren.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.FeedItem;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.fragment.ExoMediaPlayerTimerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.FeedServer;

/** The player sheet: its playlist, filters, speed and sleep timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayerTest {
    private FeedServer server;
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
    }

    @After
    public void tearDown() {
        // The player belongs to app.mediaManager rather than the test, so it is released here
        // along with the server.
        app.mediaManager.getPlayer().release();
        server.stop();
    }

    /**
     * The title doubles as the guid, so distinct titles give distinct items; pubDate is day whole
     * days after the epoch, e.g. day 2 gives 172_800_000 ms, and the long literal keeps the
     * product from overflowing int.
     */
    public static FeedItem item(String title, String url, String type, int day) {
        FeedItem item = new FeedItem();
        item.setGuid(title);
        item.setTitle(title);
        item.setEnclosureLink(url);
        item.setEnclosureType(type);
        item.setPubDate(new Date(day * 86400000L));
        return item;
    }

    public static void save(ApplicationContext app, FeedItem... items) {
        List<FeedItem> list = new ArrayList<>();
        for (FeedItem item : items)
            list.add(item);
        // Needs at least three feeds in the database; the items go to the one at index 2.
        app.databaseManager.saveFeedItems(app.databaseManager.getFeeds().get(2).getFeedId(), list);
    }

    /** The player sheet opened by a tap on its bar, with the playlist of the given filter tab. */
    public static void openPlayer(MainActivity activity, ApplicationContext app) {
        // The media manager is initialized before the bar is tapped, so the sheet opens with a
        // player.
        app.mediaManager.initialize();
        activity.findViewById(R.id.player_toolbar).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Up to 500 rounds of 10 ms looper time plus 10 ms real sleep, about 5 s; the final assertTrue
     * reports a condition that never held.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static RecyclerView playlist(MainActivity activity) {
        // The playlist container also holds the empty view, so the RecyclerView is looked up
        // inside it.
        return activity.findViewById(R.id.player_playlist).findViewById(R.id.recyclerView);
    }

    /** The row showing this title, or null. */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a title view are skipped, and null is returned when no row matches.
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText()))
                return list.getChildAt(i);
        }
        return null;
    }

    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null)
                titles.add(text.getText().toString());
        }
        return titles;
    }

    private ExoMediaPlayerFragment player() {
        // The expanded sheet is the fragment tagged "bottom_sheet_frame", which holds the sleep
        // timer state.
        return (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");
    }

    @Test
    public void tappingAPlaylistItemPlaysIt() throws Exception {
        String first = server.addAudio("/one.wav", 2);
        String second = server.addAudio("/two.wav", 2);
        save(app, item("Episode 1", first, "audio/wav", 1), item("Episode 2", second, "audio/wav", 2));
        openPlayer(activity, app);
        RecyclerView list = playlist(activity);
        waitFor(() -> row(list, "Episode 1") != null);

        row(list, "Episode 1").performClick();
        SimpleExoPlayer player = app.mediaManager.getPlayer();
        // The current media item is set by the click itself, before any waiting.
        assertEquals(first, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
        // ENDED is accepted as well, because playback may have finished before the state is
        // polled.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        androidx.appcompat.widget.Toolbar bar = activity.findViewById(R.id.player_toolbar);
        assertEquals("Episode 1", bar.getTitle().toString());
        waitFor(() -> row(list, "Episode 1").findViewById(R.id.playing).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFilterShowsOnlyItsItems() throws Exception {
        save(app, item("Talk", server.addAudio("/talk.wav", 1), "audio/wav", 1), item("Clip", server.url("/clip.mp4"), "video/mp4", 2));
        openPlayer(activity, app);
        RecyclerView all = playlist(activity);
        waitFor(() -> titles(all).size() == 2);

        TabLayout filters = activity.findViewById(R.id.player_filters);
        ((ViewGroup) filters.getChildAt(0)).getChildAt(2).performClick();
        waitFor(() -> titles(playlist(activity)).equals(java.util.Collections.singletonList("Clip")));
        ((ViewGroup) filters.getChildAt(0)).getChildAt(3).performClick();
        waitFor(() -> titles(playlist(activity)).equals(java.util.Collections.singletonList("Talk")));
    }

    @Test
    public void anEmptyPlaylistShowsItsEmptyView() throws Exception {
        openPlayer(activity, app);
        View empty = activity.findViewById(R.id.player_playlist).findViewById(R.id.empty);
        // With nothing saved, the playlist's empty view appears and the list itself is GONE.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, playlist(activity).getVisibility());
    }

    @Test
    public void theSpeedSheetSetsThePlayersSpeed() throws Exception {
        openPlayer(activity, app);
        activity.findViewById(R.id.player_more).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_exo_playback_speed).performClick();
        idle();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("playback_speed").requireView();

        // drag the wheel five items on, from 1.0x to 1.5x
        View wheel = sheet.findViewById(R.id.valueWheel);
        // One wheel item is 56 dp in pixels. Going down at 6 steps and up at 1 step drags five
        // items, which moves the label from 1.0x to 1.5x at 0.1x per item.
        float step = 56 * activity.getResources().getDisplayMetrics().density;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 6 * step, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, step, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, step, 10, 0));
        assertEquals("1.5x", ((TextView) sheet.findViewById(R.id.valueLabel)).getText().toString());
        // Dragging the wheel only changes the label; the player's speed is still 1.0 until the
        // toggle button is pressed.
        assertEquals(1f, app.mediaManager.getPlayer().getPlaybackParameters().speed, 0.001f);

        sheet.findViewById(R.id.speedToggleButton).performClick();
        assertEquals(1.5f, app.mediaManager.getPlayer().getPlaybackParameters().speed, 0.001f);
        sheet.findViewById(R.id.resetButton).performClick();
        assertEquals(1f, app.mediaManager.getPlayer().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void theSleepTimerPausesThePlayer() throws Exception {
        save(app, item("Episode 1", server.addAudio("/one.wav", 2), "audio/wav", 1));
        openPlayer(activity, app);
        RecyclerView list = playlist(activity);
        waitFor(() -> row(list, "Episode 1") != null);
        row(list, "Episode 1").performClick();
        SimpleExoPlayer player = app.mediaManager.getPlayer();

        activity.findViewById(R.id.player_timer).performClick();
        idle();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("sleep_timer").requireView();
        sheet.findViewById(R.id.confirmButton).performClick();
        // Confirming with the default setting starts a 30-minute countdown, shown as "30:00".
        assertTrue(player().isSleepTimerRunning());
        assertEquals("30:00", player().getSleepTimerRemaining());

        // Virtual time on the main looper: after 29 minutes the player still plays, and one more
        // minute pauses it and ends the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertTrue(player.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(player.getPlayWhenReady());
        assertFalse(player().isSleepTimerRunning());
    }

    @Test
    public void aReloadedPlaylistPagesOnFromItsStartAndItsPaddingSlotsHaveNoMenu() throws Exception {
        // 120 items dated on days 0 to 119, more than the first page holds.
        FeedItem[] items = new FeedItem[120];
        for (int i = 0; i < items.length; i++)
            items[i] = item("Episode " + i, server.url("/" + i + ".wav"), "audio/wav", i);
        save(app, items);
        openPlayer(activity, app);
        RecyclerView list = playlist(activity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 50);
        // first is the size of the initial page, and both reload rounds must return to it.
        int first = list.getAdapter().getItemCount();
        // the second row is a padding slot: a long press on it opens no menu
        assertTrue(list.getChildAt(1).performLongClick());
        idle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // scrolled to its end the list loads the next page; loaded again, it loads that same page
        int[] more = new int[2];
        for (int round = 0; round < 2; round++) {
            list.scrollToPosition(0);
            idle();
            list.scrollBy(0, 1_000_000);
            waitFor(() -> list.getAdapter().getItemCount() > first);
            more[round] = list.getAdapter().getItemCount();
            list.scrollBy(0, 1); // reads on a little, as a user does, so the list sees its new length
            // a tap on the bar collapses the sheet, a second opens it with the list loaded again
            activity.findViewById(R.id.player_toolbar).performClick();
            idle();
            activity.findViewById(R.id.player_toolbar).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == first);
        }
        // Both rounds add the same 50 items, so a reloaded list pages on from its start rather
        // than from where the earlier round stopped.
        assertEquals(first + 50, more[1]);
        assertEquals(more[0], more[1]);
    }

    @Test
    public void theSleepTimerSheetKeepsTheSpeedOnResetAndStopsTickingWhenClosed() throws Exception {
        // Stored before the sheet opens, so the reset below is checked against a speed that is not
        // 1.0x.
        app.preferences.setPlaybackSpeed(1.5f);
        app.preferences.setSpeedEnabled(true);
        openPlayer(activity, app);
        timer().resetButton.performClick();
        idle();
        assertEquals(1.5f, app.preferences.getPlaybackSpeed(), 0.001f);
        assertTrue(app.preferences.isSpeedEnabled());

        timer().confirmButton.performClick();
        idle();
        ExoMediaPlayerTimerFragment sheet = timer();
        // A confirmed timer keeps tickRunnable posted on the sheet's handler while it counts down.
        assertTrue(sheet.handler.hasCallbacks(sheet.tickRunnable));
        // closed as by back or a tap outside, the sheet no longer counts down
        sheet.requireDialog().cancel();
        idle();
        assertFalse(sheet.handler.hasCallbacks(sheet.tickRunnable));
    }

    /** The sleep timer sheet, opened by its button. */
    private ExoMediaPlayerTimerFragment timer() {
        // Each call taps the timer button again before looking up the sheet tagged "sleep_timer".
        activity.findViewById(R.id.player_timer).performClick();
        idle();
        return (ExoMediaPlayerTimerFragment) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer");
    }
}
