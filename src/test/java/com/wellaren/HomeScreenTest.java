/*
 * Runs MainActivity under Robolectric against a local FeedServer and checks the home tabs, a
 * single feed module, a feed group, the empty state and the layout sheet. Before building the
 * activity, each test rewrites the Link of the three seeded feeds. News reads the registered RSS
 * document, while Blog and Podcast point at paths the server was never given. After a module is
 * opened, waitFor pumps the main looper until the views show the loaded result. Titles are read
 * from the list's attached rows, and layout choices are read back through the DatabaseManager.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.fragment.FeedItemSwitchLayoutFragment;
import com.wellaren.fragment.HomeTabFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Two items where the second has the later pubDate, so newest-first ordering puts "Market on
     * Sunday" ahead of "Bridge reopens" in every list assertion below.
     */
    static final String NEWS = """
            <rss version="2.0"><channel><title>Town News</title><link>http://town.example/</link>
            <item><title>Bridge reopens</title><guid>n1</guid><pubDate>Mon, 01 Jan 2024 08:00:00 GMT</pubDate></item>
            <item><title>Market on Sunday</title><guid>n2</guid><pubDate>Wed, 03 Jan 2024 08:00:00 GMT</pubDate></item>
            </channel></rss>""";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, which
     * stop shuts down afterwards.
     */
    private final FeedServer server;
    /**
     * The database behind this databaseManager is the one the activity reads, so SQL run here
     * before the activity is built decides which addresses it loads.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    public HomeScreenTest() throws Exception {
        server = new FeedServer();
    }

    /**
     * Runs after every test, including failing ones, so the server created in the constructor does
     * not outlive its test.
     */
    @After
    public void stop() {
        server.stop();
    }

    /** Points the seeded feeds at the stand-in server: News at newsPath, the others at addresses it does not serve. */
    private MainActivity start(String newsPath) {
        // Registered whatever newsPath is, so with "/gone.xml" the server still has a feed but the
        // News row points at an unregistered path.
        server.addFeed("/news.xml", NEWS);
        for (String guid : new String[]{"feed-news", "feed-blog", "feed-podcast"}) {
            // For example "feed-blog" becomes "/feed-blog.xml", which is never registered, so only
            // the News feed can yield items.
            String path = guid.equals("feed-news") ? newsPath : "/" + guid + ".xml";
            // Must run before the activity is built below, or the first load would use the seeded
            // outside addresses.
            app.databaseManager.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE Guid = ?", new Object[]{server.url(path), guid});
        }
        // setup() drives create, start and resume, but feed loading finishes later, which is why
        // callers poll with waitFor.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity openNews(String newsPath) {
        MainActivity activity = start(newsPath);
        // The module id is looked up by the seeded guid, so the test does not depend on the ids
        // the seeding assigned.
        activity.openModule("Feed", app.databaseManager.getModulesByGuid("feed-news").get(0).getModuleId(), "feed-news", true, true);
        // Done once the list exists and the progress view is hidden, which covers both a filled
        // list and the empty state.
        waitFor(() -> list(activity) != null && !activity.findViewById(R.id.feedItemProgress).isShown());
        return activity;
    }

    /**
     * Null until a fragment holding the list is attached, which the wait conditions check first.
     */
    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.feedItemList);
    }

    /**
     * Only attached children are read, so this gives the rows laid out on screen, not the whole
     * adapter; with two items both are laid out.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.feedItemTitle)).getText().toString());
        return titles;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps (about 10 s), idling the main looper each round so
     * results posted from background loading run; a last idle and the assertion fail the test if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The list of the home tab page at position. */
    private static RecyclerView page(MainActivity activity, int position) {
        // The home screen is the fragment stored under the content frame's tag; the cast fails if
        // another screen is showing.
        HomeTabFragment home = (HomeTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // Null while the pager adapter or the fragment at position is not yet created, so waitFor
        // can poll through start-up.
        return home.pagerAdapter == null || home.pagerAdapter.fragments.get(position) == null ? null
                : home.pagerAdapter.fragments.get(position).getView().findViewById(R.id.feedItemList);
    }

    @Test
    public void startShowsTheHomeTabsAndTheirFeeds() {
        MainActivity activity = start("/news.xml");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Only News is served, so the Home page is expected to reach exactly its two items.
        waitFor(() -> page(activity, 0) != null && page(activity, 0).getChildCount() == 2);
        assertEquals(List.of("Home", "News", "Blog"), List.of(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        assertTrue(tabs.isShown());
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Market on Sunday", "Bridge reopens"), titles(page(activity, 0)));

        // Selecting a tab also changes the action bar title, and that tab's page loads on its own,
        // hence a second wait.
        tabs.getTabAt(1).select();
        waitFor(() -> page(activity, 1) != null && page(activity, 1).getChildCount() == 2);
        assertEquals("News", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Market on Sunday", "Bridge reopens"), titles(page(activity, 1)));
    }

    @Test
    public void aFeedModuleShowsTheItemsOfItsFeedNewestFirst() {
        MainActivity activity = openNews("/news.xml");
        assertEquals(List.of("Market on Sunday", "Bridge reopens"), titles(list(activity)));
        // The subtitle starts with the feed's name and a separator.
        assertTrue(((TextView) list(activity).getChildAt(0).findViewById(R.id.feedItemSubtitle)).getText().toString().startsWith("News · "));
        assertEquals("News", activity.getSupportActionBar().getTitle());
        // While a single module is open, the home tab bar is gone, not merely invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.hometab_bar).getVisibility());
    }

    @Test
    public void aFeedGroupShowsTheItemsOfItsMembers() {
        MainActivity activity = start("/news.xml");
        Module group = new Module();
        group.setType("FeedGroup");
        group.setName("Mine");
        // The group's JSON lists only the News module id, so the group shows the same two items.
        group.setJsonData("{\"moduleIds\":[" + app.databaseManager.getModulesByGuid("feed-news").get(0).getModuleId() + "]}");
        // group.getModuleId() is read after this, so insertModule is expected to fill in the new
        // id on the object.
        app.databaseManager.insertModule(group);
        activity.openModule("FeedGroup", group.getModuleId(), null, true, true);
        // Waits on the row count rather than the progress view, since the group screen is checked
        // only by its rows.
        waitFor(() -> list(activity) != null && list(activity).getChildCount() == 2);
        assertEquals(List.of("Market on Sunday", "Bridge reopens"), titles(list(activity)));
    }

    @Test
    public void anUnknownFeedAddressShowsTheEmptyState() {
        // The path is not registered, so loading ends with no items and the empty view.
        MainActivity activity = openNews("/gone.xml");
        assertEquals(0, list(activity).getChildCount());
        assertTrue(activity.findViewById(R.id.feedItemEmpty).isShown());
    }

    @Test
    public void theChosenLayoutIsAppliedAndSaved() {
        MainActivity activity = openNews("/news.xml");
        // The layout action is shown for a feed module.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_switch_layout).isVisible());
        // The click opens a sheet fragment, looked up next by its tag.
        shadowOf(activity).clickMenuItem(R.id.action_switch_layout);
        shadowOf(Looper.getMainLooper()).idle();
        FeedItemSwitchLayoutFragment sheet = (FeedItemSwitchLayoutFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FeedItemSwitchLayoutFragment");

        // Picking grid applies at once with no apply step: two columns, and it is stored as this
        // module's own layout.
        sheet.getDialog().findViewById(R.id.gridButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        assertEquals(List.of("Market on Sunday", "Bridge reopens"), titles(list(activity)));
        assertEquals("GRID", app.databaseManager.getModulesByGuid("feed-news").get(0).getLayout());

        // "use for all channels": the layout becomes the default and the module's own one is dropped
        sheet.getDialog().findViewById(R.id.gridCompactButton).performClick();
        // This choice is confirmed through the switch and then applyButton, unlike the grid pick
        // above.
        sheet.getDialog().findViewById(R.id.switchButton).performClick();
        sheet.getDialog().findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Compact grid uses three columns.
        assertEquals(3, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        assertEquals("GRID_COMPACT", app.databaseManager.getDefaultLayout());
        assertEquals(null, app.databaseManager.getModulesByGuid("feed-news").get(0).getLayout());
    }
}
