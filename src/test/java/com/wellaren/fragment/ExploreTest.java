/*
 * Exercises the Explore module inside MainActivity: searching and subscribing, building a feed
 * group in the group editor sheet, toggling modules in the module selector, and deleting a feed
 * from the channel tab. The constructor points both search addresses at a local FeedServer before
 * the activity exists, then opens the explore module. Tests reach each screen through helpers that
 * click the floating action button and a dialog entry, then poll the fragment manager by tag. The
 * public waitFor and rowWithText do the polling and the row lookup. Results are also checked in
 * the database, with homeTabs giving the added tab guids.
 */
package com.wellaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.model.FeedGroupData;
import core.base.util.HashUtils;
import server.FeedServer;

/** The Explore module: search and subscribe, the channel tab's group editor and module selector. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    private final FeedServer server;
    private final MainActivity activity;
    private final ApplicationContext app;

    public ExploreTest() throws Exception {
        server = new FeedServer();
        // The addresses go in as system properties before the activity is built, so any code that
        // reads them during startup sees the local server.
        System.setProperty("wellaren.feedly.url", server.getUrl());
        System.setProperty("wellaren.itunes.url", server.getUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        Module explore = app.databaseManager.getModulesByGuid("explore").get(0);
        // The explore module is looked up by guid and opened with its id and guid.
        activity.openModule("Explore", explore.getModuleId(), explore.getGuid(), false, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchFindsAFeedAndSubscribingAddsItToTheChannelTab() {
        String url = server.addFeed("/tech.xml", "<rss version=\"2.0\"><channel><title>Tech Weekly</title>"
                + "<link>http://tech.example/</link><item><title>Chips</title><link>http://tech.example/1</link></item></channel></rss>");
        EditText search = waitFor(() -> activity.findViewById(R.id.key_name));
        search.setText("tech");
        // Firing the IME search action starts the search as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Clicking the matching result row subscribes to the feed.
        waitFor(() -> rowWithText(activity.findViewById(R.id.list_view), "Tech Weekly")).performClick();

        // The subscribed feed's module guid is the hash of its address, so polling that guid finds
        // the module once the subscription is stored.
        Module feed = waitFor(() -> first(app.databaseManager.getModulesByGuid(HashUtils.hash(url))));
        assertTrue(feed.getIsAdded());
        // The module's first feed record keeps the served address.
        assertEquals(url, app.databaseManager.getFeedsOfModule(feed.getModuleId()).get(0).getLink());
        showChannelTab();
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "Tech Weekly"));
    }

    @Test
    public void aGroupIsCreatedFromTwoFeeds() {
        ExploreChannelGroupFragment editor = openGroupEditor();
        View sheet = editor.getView();
        ((EditText) sheet.findViewById(R.id.searchTextView)).setText("Mix");
        // The feeds named News and Blog are picked in that order, and the stored group lists their
        // module ids in the same order.
        waitFor(() -> rowWithText(sheet.findViewById(R.id.recyclerView), "News")).performClick();
        waitFor(() -> rowWithText(sheet.findViewById(R.id.recyclerView), "Blog")).performClick();
        sheet.findViewById(R.id.applyButton).performClick();

        // A group's guid is FeedGroup: followed by the typed name.
        Module group = waitFor(() -> first(app.databaseManager.getModulesByGuid("FeedGroup:Mix")));
        List<Long> feeds = new ArrayList<>();
        feeds.add(app.databaseManager.getModulesByGuid("feed-news").get(0).getModuleId());
        feeds.add(app.databaseManager.getModulesByGuid("feed-blog").get(0).getModuleId());
        // The group's JSON data parses to FeedGroupData, whose moduleIds equal the ids of
        // feed-news then feed-blog.
        assertEquals(feeds, new com.google.gson.Gson().fromJson(group.getJsonData(), FeedGroupData.class).moduleIds);
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "Mix"));
    }

    @Test
    public void aGroupWithoutNameShowsAnError() {
        ExploreChannelGroupFragment editor = openGroupEditor();
        // Apply is pressed with the name left empty.
        editor.getView().findViewById(R.id.applyButton).performClick();
        idle();

        EditText name = editor.getView().findViewById(R.id.searchTextView);
        // The error is set on the name field, the sheet stays added, and no module of type
        // FeedGroup is stored.
        assertEquals(activity.getString(R.string.please_type_group_name), String.valueOf(name.getError()));
        assertTrue(editor.isAdded());
        for (Module module : app.databaseManager.getModules())
            assertFalse("FeedGroup".equals(module.getType()));
    }

    /** HomeTabFragment shows the modules that are added and tabs. */
    @Test
    public void theModuleSelectorsChoiceChangesTheHomeTabs() {
        showChannelTab();
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "News"));
        DialogFragment selector = openModuleSelector();
        View news = waitFor(() -> rowWithText(selector.getView().findViewById(R.id.recyclerView), "News"));
        // News starts checked because it is an added tab.
        assertTrue(news.findViewById(R.id.check).isShown());
        news.performClick();
        idle();
        // One click unchecks it in place.
        assertFalse(news.findViewById(R.id.check).isShown());
        selector.getDialog().onBackPressed();

        // waitFor needs a non-null value, so false is mapped to null to keep polling until the
        // tabs read home then feed-blog.
        waitFor(() -> homeTabs().equals(List.of("home", "feed-blog")) ? true : null);
        // Settings stays added even though it is not among the tabs.
        assertTrue(app.databaseManager.getModulesByGuid("settings").get(0).getIsAdded());
    }

    /** Back before the selector's list has loaded (its load waits behind another task) closes it and changes nothing. */
    @Test
    public void backBeforeTheModuleSelectorHasLoadedChangesNothing() {
        showChannelTab();
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "News"));
        List<String> tabs = homeTabs();
        // The latch holds a task on AsyncTask's serial executor, so any work queued behind it
        // cannot run until the latch is released.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        DialogFragment selector = openModuleSelector();
        try {
            selector.getDialog().onBackPressed();
            idle();
        } finally {
            // countDown in finally releases the executor even if a step fails, so later tasks are
            // not blocked.
            hold.countDown();
        }
        // The selector is gone, and the tab list is unchanged from before it opened.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment"));
        assertEquals(tabs, homeTabs());
    }

    /** Editing is for groups: a feed's row menu offers only deleting, which asks first. */
    @Test
    public void aFeedRowsMenuDeletesTheFeed() {
        showChannelTab();
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "Podcast")).findViewById(R.id.explore_channel_menu).performClick();
        idle();
        // A feed row's menu has no edit entry.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.explore_channel_edit));
        ShadowDialog.getLatestDialog().findViewById(R.id.explore_channel_delete).performClick();
        idle();
        // The delete asks first through a SweetAlert dialog, and its confirm button completes the
        // delete.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // Maps the row's absence to true so waitFor stops once the row is gone.
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "Podcast") == null ? true : null);
        assertTrue(app.databaseManager.getModulesByGuid("feed-podcast").isEmpty());
    }

    /**
     * Guids, in database order, of the modules that are both added and tabs.
     */
    private List<String> homeTabs() {
        List<String> tabs = new ArrayList<>();
        for (Module module : app.databaseManager.getModules())
            if (module.getIsAdded() && module.getIsTab())
                tabs.add(module.getGuid());
        return tabs;
    }

    private void showChannelTab() {
        // Waits until the tab layout has exactly two tabs, then selects the second one, the
        // channel tab.
        TabLayout tabs = waitFor(() -> {
            TabLayout layout = activity.findViewById(R.id.tabs);
            return layout.getTabCount() == 2 ? layout : null;
        });
        tabs.getTabAt(1).select();
        idle();
    }

    private DialogFragment openModuleSelector() {
        // The floating action button opens a dialog, and its add channels entry opens the
        // selector, which is then found by its fragment tag.
        activity.findViewById(R.id.floating_action_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.explore_channel_add_channels).performClick();
        return waitFor(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment"));
    }

    private ExploreChannelGroupFragment openGroupEditor() {
        showChannelTab();
        // Waits for the News row so the channel list has loaded before the editor opens.
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "News"));
        activity.findViewById(R.id.floating_action_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.explore_channel_add_group).performClick();
        return waitFor(() -> (ExploreChannelGroupFragment) activity.getSupportFragmentManager().findFragmentByTag("ExploreChannelGroupFragment"));
    }

    /** The list row (a direct child of the list) that shows the text, or null. */
    public static View rowWithText(ViewGroup list, String text) {
        // A null list gives null rather than an exception, so the list can be polled before its
        // view exists.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text))
                return list.getChildAt(i);
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // A TextView matches on its whole text; other views are searched child by child, depth
        // first.
        if (view instanceof TextView)
            return text.contentEquals(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }

    private static <T> T first(List<T> list) {
        // Returns null on an empty list, so it can feed waitFor.
        return list.isEmpty() ? null : list.get(0);
    }

    private static void idle() {
        // Runs all main looper tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the supplier gives a value (background tasks run meanwhile), at most 10 s. */
    public static <T> T waitFor(Supplier<T> supplier) {
        // 500 rounds with a 20 ms sleep give the 10 s limit, and background threads make progress
        // during the sleeps.
        for (int i = 0; i < 500; i++) {
            idle();
            T value = supplier.get();
            if (value != null)
                return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new AssertionError("timed out");
    }
}
