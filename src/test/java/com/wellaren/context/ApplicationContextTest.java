/*
 * Checks what starting the application stores: twelve modules, Home as default module, one feed
 * per Feed module, the delete rule and the Twitter and forum settings. It then deletes the News
 * module and runs onCreate again, checking that seeding does not bring it back.
 */
package com.wellaren.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaren.data.DatabaseManager;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationContextTest {
    @Test
    public void seedsTheDatabaseFromTheMetadataOnTheFirstStartOnly() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        DatabaseManager db = app.databaseManager;
        // The first start seeded twelve modules.
        assertEquals(12, db.getModules().size());
        assertEquals("Home", app.defaultModule.getType());
        assertEquals(db.getModulesByGuid("home").get(0).getModuleId(), app.defaultModule.getModuleId());

        // each Feed module gets the feed its settings name; its delete rule is looked up by feed id
        List<Feed> feeds = db.getFeedsOfModule(db.getModulesByGuid("feed-podcast").get(0).getModuleId());
        assertEquals(1, feeds.size());
        assertEquals("https://podcast.example.com/podcast.xml", feeds.get(0).getLink());
        assertEquals(Feed.FeedTypeEnum.RSS, feeds.get(0).getFeedType());
        assertEquals(3, db.getFeeds().size());
        // moduleFeeds is keyed by feed id, not module id.
        assertFalse(app.metadata.moduleFeeds.get(feeds.get(0).getFeedId()).IsAllowDelete);
        assertEquals("Search", app.metadata.getTwitterMetadata("twitter").TimelineType);
        assertTrue(db.getModulesByGuid("forum").get(0).getJsonData().contains("\"Url\""));

        // a second start keeps what the user changed
        Module news = db.getModulesByGuid("feed-news").get(0);
        // Deleting the module also removes its feed, which the feed count of two below shows.
        db.deleteModule(news.getModuleId());
        // A second onCreate finds data already stored and leaves it as it is.
        app.onCreate();
        assertEquals(11, app.databaseManager.getModules().size());
        assertEquals(2, app.databaseManager.getFeeds().size());
        // The default module still resolves to Home after the second start.
        assertEquals(db.getModulesByGuid("home").get(0).getModuleId(), app.defaultModule.getModuleId());
    }
}
