package com.wellaren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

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
}
