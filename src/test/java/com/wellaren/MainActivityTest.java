package com.wellaren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsInTheApplicationAndShowsItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ApplicationContext);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(0x7f090288));
        assertNotNull(activity.findViewById(0x7f0900a4));
    }

    @Test
    public void barsAndBackGoThroughTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View toolbar = activity.findViewById(R.id.toolbar);
        View tabs = activity.findViewById(R.id.tabs);
        View plus = activity.findViewById(R.id.ActionButton);

        activity.hideToolbar(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(toolbar.getHeight() > 0);
        assertTrue(bottomOnScreen(toolbar) <= 0);
        activity.showToolbar(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bottomOnScreen(toolbar) > 0);

        activity.setTabBarVisibility(View.GONE, View.GONE); // the home tabs show it at start
        activity.setTabBarVisibility(View.VISIBLE, View.GONE);
        assertTrue(tabs.isShown());
        assertFalse(plus.isShown());
        activity.restoreTabBar();
        assertFalse(tabs.isShown());

        boolean[] asked = {false};
        activity.setBackHandler(() -> asked[0] = true);
        activity.onBackPressed();
        assertTrue(asked[0]);
        assertFalse(activity.isFinishing());
        activity.setBackHandler(() -> false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static int bottomOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight();
    }
}
