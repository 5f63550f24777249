/*
 * Runs one search end to end through MainActivity against a FeedServer that serves a single RSS
 * feed, with the feedly and iTunes lookup URLs pointed at it through system properties. The search
 * menu item is clicked, and the query arrives as an ACTION_SEARCH intent delivered to the running
 * activity. The test then waits for Explore's list to show the feed's title and for the suggestion
 * provider to offer the query back. Finally it opens Settings, clicks the clear-history
 * preference, and expects no suggestions. waitFor and rowWithText are shared from ExploreTest.
 */
package com.wellaren.fragment;

import static com.wellaren.fragment.ExploreTest.rowWithText;
import static com.wellaren.fragment.ExploreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.preference.PreferenceFragmentCompat;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.FeedServer;

/** The app's search: a query submitted from Home is searched by Explore, offered again, and cleared in Settings. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void aQueryFromHomeShowsExploresResultsAndStaysASuggestionUntilCleared() throws Exception {
        FeedServer server = new FeedServer();
        // Both properties are set before the activity is built.
        System.setProperty("wellaren.feedly.url", server.getUrl());
        System.setProperty("wellaren.itunes.url", server.getUrl());
        server.addFeed("/garden.xml", "<rss version=\"2.0\"><channel><title>Garden Talk</title><item><title>Roses</title></item></channel></rss>");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // the search box hands the submitted query to the running activity
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "garden"));
        waitFor(() -> rowWithText(activity.findViewById(R.id.list_view), "Garden Talk"));
        // The ternary yields null rather than false until the suggestions are exactly ["garden"];
        // the same waitFor hands back the supplier's value, as the Settings lookup below uses.
        waitFor(() -> suggestions(activity).equals(List.of("garden")) ? true : null);

        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // The Settings module id comes from the first module row with guid "settings".
        activity.openModule("Settings", app.databaseManager.getModulesByGuid("settings").get(0).getModuleId(), "settings", false, false);
        PreferenceFragmentCompat settings = waitFor(() -> (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment"));
        // The assertion follows the click directly, with no idling, so the history must be cleared
        // by the time performClick returns.
        settings.findPreference("SETTINGS_CLEARSEARCHHISTORY").performClick();
        assertEquals(List.of(), suggestions(activity));
        server.stop();
    }

    /** What the search box suggests for an empty query: the recent queries. */
    private static List<String> suggestions(MainActivity activity) {
        List<String> queries = new ArrayList<>();
        // The cursor is closed by try-with-resources; each row's SUGGEST_COLUMN_QUERY is one
        // stored query, read in the order the provider returns them.
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.wellaren.suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{""}, null)) {
            while (cursor.moveToNext())
                queries.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        return queries;
    }
}
