/*
 * Opens the Settings module through MainActivity on a 360 by 2000 dp screen, tall enough that
 * every preference row is laid out as a child of the list. Tests find rows by their visible title
 * and click them. One test picks Deutsch in the language dialog, then forces a configuration
 * change and reads the recreated activity's locale. The other switches Notifications off and
 * expects its dependent rows to be disabled.
 */
package com.wellaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The Settings module's screen, opened through MainActivity (a tall screen, so every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsFragmentTest {
    /**
     * The controller is kept so a test can push a configuration change and then reach the
     * recreated activity.
     */
    private ActivityController<MainActivity> controller;
    private RecyclerView list;

    private void openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        activity.openModule("Settings", app.databaseManager.getModulesByGuid("settings").get(0).getModuleId(), "settings", false, false);
        idle();
        // Only laid-out children can be searched by row, which is why the screen is so tall.
        list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")).getListView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The clickable row with this title (a category header may share it). */
    private View row(String title) {
        // Non-clickable children are skipped, so a category header with the same title is passed
        // over; a title not on screen ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(android.R.id.title);
            if (child.isClickable() && text != null && title.contentEquals(text.getText()))
                return child;
        }
        throw new AssertionError("no row " + title);
    }

    private boolean enabled(String title) {
        // Reads the enabled state of the title view inside the row.
        return row(title).findViewById(android.R.id.title).isEnabled();
    }

    @Test
    public void choosingALanguageAppliesIt() {
        openSettings();
        row("Display language").performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each choice is clicked through its laid-out child view at the same position, which
        // requires every choice in the dialog's list to be laid out.
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Deutsch".equals(choices.getItemAtPosition(i).toString()))
                choices.performItemClick(choices.getChildAt(i), i, i);
        }
        idle();
        // The current configuration is copied with only its orientation changed, so
        // configurationChange recreates the activity and controller.get() returns the new
        // instance.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void turningNotificationsOffDisablesTheirOptions() {
        openSettings();
        // The option starts enabled, so the disabled states below come from the Notifications
        // click.
        assertTrue(enabled("Notification sound"));
        row("Notifications").performClick();
        idle();
        assertFalse(enabled("Notification sound"));
        assertFalse(enabled("Vibrate"));
        assertFalse(enabled("Blink the light"));
    }
}
