/*
 * Each test starts a TwitterServer holding three tweets, two by "wellaren" and one by "someone",
 * and points twitter.api.url at it; @After clears the property and stops the server. openTimeline
 * rewrites the JSON of the twitter module in app.metadata to a timeline type and value, opens that
 * module, and waits until the progress bar is gone. The tests check that a user timeline lists
 * only that user's tweets with the later one first. They also check that an unknown user shows the
 * empty view after a refresh, and that a collection id that is not a number shows an error toast
 * while a refresh leaves the list visible.
 */
package com.wellaren.fragment.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.TwitterServer;

/** The Twitter module's screen, opened through MainActivity, on a user timeline of the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {
    private TwitterServer server;

    @Before
    public void startServer() throws Exception {
        server = new TwitterServer();
        // Set in @Before, before any activity is built.
        System.setProperty("twitter.api.url", server.getUrl());
        server.addTweet("wellaren", "Wellaren", "First tweet");
        // This tweet is by another user, so it must not appear on wellaren's timeline.
        server.addTweet("someone", "Someone", "Not on this timeline");
        server.addTweet("wellaren", "Wellaren", "Second tweet");
    }

    @After
    public void stopServer() {
        System.clearProperty("twitter.api.url");
        server.stop();
    }

    private MainActivity openUserTimeline(String screenName) throws Exception {
        return openTimeline("User", screenName);
    }

    private MainActivity openTimeline(String type, String value) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // Only the in-memory metadata module with guid "twitter" is changed, and this happens
        // before openModule so the opened screen gets the new timeline settings.
        for (Module module : app.metadata.MetadataModules) {
            if (module.getGuid().equals("twitter"))
                module.setJsonData("{\"ConsumerKey\": \"k\", \"ConsumerSecret\": \"s\", \"TimelineType\": \"" + type + "\", \"TimelineTypeValue1\": \"" + value + "\"}");
        }
        activity.openModule("Twitter", app.databaseManager.getModulesByGuid("twitter").get(0).getModuleId(), "twitter", false, false);
        // Runs the posted open first, then waits for the load to end with the progress bar hidden.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Only TextView children count as tweet rows; any other kind of child is skipped.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView)
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Up to 100 rounds, each with 100 ms of looper time and 100 ms of real sleep, about 10 s in
     * all; the final assertTrue reports a condition that never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aUserTimelineShowsTheUsersTweets() throws Exception {
        MainActivity activity = openUserTimeline("wellaren");
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> !rows(list).isEmpty());
        // Each row reads "name @screen_name", a newline, then the text; "Second tweet" was added
        // later and is listed first.
        assertEquals(List.of("Wellaren @wellaren\nSecond tweet", "Wellaren @wellaren\nFirst tweet"), rows(list));
    }

    @Test
    public void anUnknownUserShowsTheEmptyView() throws Exception {
        MainActivity activity = openUserTimeline("nobody");
        // A refresh is forced so the empty state is checked after an explicit reload of the
        // unknown user.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void aTimelineThatCannotLoadSaysSoAndRefreshLeavesTheScreenAsItIs() throws Exception {
        MainActivity activity = openTimeline("Collection", "not-a-number");
        // The toast is already there when openTimeline returns, because openTimeline waited for
        // the load to end.
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed refresh the list keeps its visibility rather than switching to the
        // empty view.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.list).getVisibility());
    }
}
