/*
 * Checks MainActivity's own behaviour on the seeded database with no feed server. It covers the
 * inflated layout, the toolbar slide, tab bar and action button visibility, and the back chain
 * through the player sheet and a back handler. It also walks the drawer and the moves between
 * Home, Explore, Settings and a search. waitFor and rowWithText come from ExploreTest; each
 * condition returns null to keep waiting and a value once ready, and that value is then used.
 * content, navigationButton and settle are the local helpers the tests share.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.wellaren.fragment.ExploreTest.rowWithText;
import static com.wellaren.fragment.ExploreTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExploreTabFragment;
import com.wellaren.fragment.HomeTabFragment;
import com.wellaren.fragment.SettingsFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test builds its own activity through the full lifecycle, so no state passes between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsInTheApplicationAndShowsItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's application is an ApplicationContext, which TestApplicationContext
        // extends.
        assertTrue(activity.getApplication() instanceof ApplicationContext);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.main_content));
        assertNotNull(activity.findViewById(R.id.bottom_sheet_player));
    }

    @Test
    public void barsAndBackGoThroughTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View toolbar = activity.findViewById(R.id.toolbar);
        View tabs = activity.findViewById(R.id.tabs);
        View plus = activity.findViewById(R.id.ActionButton);

        // Hiding animates. Advancing the looper clock by a second lets it finish, and the positive
        // height shows the bar moved rather than shrank.
        activity.hideToolbar(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toolbar.getHeight() > 0);
        // A bottom edge at or above zero means the whole toolbar is off the top of the screen.
        assertTrue(bottomOnScreen(toolbar) <= 0);
        activity.showToolbar(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bottomOnScreen(toolbar) > 0);

        // The first value sets the tab bar and the second the plus button, as the asserts below
        // confirm.
        activity.setTabBarVisibility(View.VISIBLE, View.GONE);
        assertTrue(tabs.isShown());
        assertFalse(plus.isShown());

        // Back with the player sheet open collapses it
        activity.findViewById(R.id.player_toolbar).performClick();
        // Tapping the player toolbar expands the sheet; the idle lets the expansion run so
        // isOverlayShown turns true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isOverlayShown());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isOverlayShown());
        // The back press was used up by collapsing the sheet, so the activity does not finish.
        assertFalse(activity.isFinishing());

        // An array lets the lambda write the flag, and the assignment's value true is the
        // handler's result, which consumes the back press.
        boolean[] asked = {false};
        activity.setBackHandler(() -> asked[0] = true);
        activity.onBackPressed();
        assertTrue(asked[0]);
        assertFalse(activity.isFinishing());
        // A handler returning false passes back on, and with nothing else open the activity
        // finishes.
        activity.setBackHandler(() -> false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDrawerListsTheAddedModulesAndOpensOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer toggle is found by its view type, since it has no id.
        navigationButton(activity).performClick();
        settle(activity);
        assertTrue(activity.isDrawerOpen());
        ListView list = activity.findViewById(R.id.drawer_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add((String) list.getAdapter().getItem(i));
        // Twelve names in seeded order, one per seeded module, with Home first and Settings last.
        assertEquals(List.of("Home", "News", "Blog", "Podcast", "Explore", "Downloads", "Videos", "Music", "Pictures",
                "Forum", "Twitter", "Settings"), names);

        // The position comes from the names read above, so the click does not depend on where
        // Settings sits.
        list.performItemClick(null, names.indexOf("Settings"), 0);
        settle(activity);
        assertFalse(activity.isDrawerOpen());
        assertTrue(content(activity) instanceof SettingsFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        // Settings shows no home tab bar.
        assertFalse(activity.findViewById(R.id.hometab_bar).isShown());

        navigationButton(activity).performClick();
        settle(activity);
        // With the drawer open, back closes it and stays in the activity.
        activity.onBackPressed();
        settle(activity);
        assertFalse(activity.isDrawerOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFromExploreShowsThePlusAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View plus = activity.findViewById(R.id.ActionButton);
        // Waits until the plus button is shown, then clicks the view the wait returned.
        waitFor(() -> plus.isShown() ? plus : null).performClick();
        waitFor(() -> content(activity) instanceof ExploreTabFragment ? true : null);
        activity.onBackPressed();
        // Back from Explore must restore both Home and the plus button before a second click.
        waitFor(() -> content(activity) instanceof HomeTabFragment && plus.isShown() ? true : null);
        plus.performClick();
        waitFor(() -> content(activity) instanceof ExploreTabFragment ? true : null);
    }

    @Test
    public void aTabSwitchedOnInExploreShowsOnHomeAfterBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Home starts with three tabs, while Explore shows two tabs of its own.
        waitFor(() -> tabs.getTabCount() == 3 ? true : null);
        activity.findViewById(R.id.ActionButton).performClick();
        waitFor(() -> content(activity) instanceof ExploreTabFragment && tabs.getTabCount() == 2 ? true : null);
        tabs.getTabAt(1).select();
        // Explore's second tab lists the home tabs; flipping Podcast's switch adds it as a home
        // tab.
        waitFor(() -> rowWithText(activity.findViewById(R.id.home_tabs_list), "Podcast"))
                .findViewById(R.id.explore_channel_switch).performClick();
        activity.onBackPressed();
        // After back, Home rebuilds its tabs with Podcast as the fourth.
        waitFor(() -> tabs.getTabCount() == 4 && "Podcast".contentEquals(tabs.getTabAt(3).getText()) ? true : null);
    }

    @Test
    public void backFromASearchShowsTheScreenBelowWithItsOwnTitleAndBars() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        navigationButton(activity).performClick();
        settle(activity);
        ListView list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Settings".equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, 0);
        settle(activity);
        // newIntent hands an ACTION_SEARCH intent with a query to the running activity, which is
        // expected to switch to Explore with its tab bar shown.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kestrel"));
        waitFor(() -> content(activity) instanceof ExploreTabFragment && activity.findViewById(R.id.hometab_bar).isShown() ? true : null);
        // Back must restore Settings with its own title and no tab bar, not Home.
        activity.onBackPressed();
        settle(activity);
        assertTrue(content(activity) instanceof SettingsFragment);
        assertEquals("Settings", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertFalse(activity.findViewById(R.id.hometab_bar).isShown());
    }

    /**
     * Every screen is put under this one tag, so the result is whatever screen is current, or
     * null.
     */
    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Returns the first ImageButton child of the toolbar, or fails with an AssertionError if none
     * is present.
     */
    private static View navigationButton(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        throw new AssertionError("no navigation button");
    }

    /** The drawer slides as it is drawn, so the window is drawn while the clock runs on. */
    private static void settle(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        // Sized to the decor view, which setup has already laid out with a non-zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 steps of 20 ms give one second of looper time, with a draw after each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
        }
    }

    /**
     * The bottom edge in screen coordinates; zero or less means the view is fully above the
     * screen.
     */
    private static int bottomOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight();
    }
}
