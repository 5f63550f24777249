/*
 * Tests DatabaseManager on the seeded Robolectric database. It covers item queries with the
 * playlist's where-clauses, paging with newest first, and star, read, deleted and play-position
 * updates. It also covers de-duplication when a feed is saved again, and module, feed group,
 * layout and forum topic storage. setUp finds the News module and the feed ids of News and
 * Podcast. item builds items whose guid, title and link come from one string, with a tiny pubDate
 * so order follows the number.
 */
package com.wellaren.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    // the playlist's where-clauses (ExoMediaPlaylistFragment)
    static final String ALL = "EnclosureLink is not null AND IsDeleted = 0";
    /**
     * Each clause below narrows ALL by one column; LIKE matches the type anywhere, so "video/mp4"
     * passes VIDEO.
     */
    static final String VIDEO = "EnclosureLink is not null AND EnclosureType LIKE '%video%' AND IsDeleted = 0";
    static final String AUDIO = "EnclosureLink is not null AND EnclosureType LIKE '%audio%' AND IsDeleted = 0";
    static final String STARRED = "EnclosureLink is not null AND IsStar = 1 AND IsDeleted = 0";
    /**
     * As the history check shows, items given positions 10 and 5 count as played, while one given
     * 0 does not.
     */
    static final String HISTORY = "EnclosureLink is not null AND PlayDate IS NOT NULL AND IsDeleted = 0";

    DatabaseManager db;
    Module newsModule;
    /**
     * Feed ids of the seeded News and Podcast feeds, read in setUp before each test.
     */
    Long news, podcast;

    @Before
    public void setUp() {
        db = ((ApplicationContext) RuntimeEnvironment.getApplication()).databaseManager;
        newsModule = db.getModulesByGuid("feed-news").get(0);
        news = db.getFeedsOfModule(newsModule.getModuleId()).get(0).getFeedId();
        podcast = db.getFeedsOfModule(db.getModulesByGuid("feed-podcast").get(0).getModuleId()).get(0).getFeedId();
    }

    /**
     * A null type means no enclosure, which every clause above excludes; pubDate is milliseconds,
     * so 1 to 6 order items a to f.
     */
    static FeedItem item(String title, String type, long pubDate) {
        FeedItem item = new FeedItem();
        item.Guid = title;
        item.Title = title;
        item.Link = "https://news.example.com/" + title;
        item.EnclosureLink = type == null ? null : item.Link + ".media";
        item.EnclosureType = type;
        item.PubDate = new Date(pubDate);
        return item;
    }

    static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items)
            titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void feedItemQueriesFilterAndPageAsThePlaylistAsks() {
        // News gets a to e, with d lacking an enclosure and e marked deleted; Podcast gets f; c is
        // starred next.
        FeedItem a = item("a", "video/mp4", 1), b = item("b", "audio/mpeg", 2), c = item("c", "audio/mpeg", 3);
        FeedItem e = item("e", "video/mp4", 5);
        e.IsDeleted = true;
        db.saveFeedItems(news, Arrays.asList(a, b, c, item("d", null, 4), e));
        db.saveFeedItems(podcast, Collections.singletonList(item("f", "audio/mpeg", 6)));
        db.updateIsStar(c.getFeedItemId(), true);

        // ALL drops d and e, and newest first gives f, c, b, a.
        List<FeedItem> all = db.getFeedItems(ALL, 50, 0, false);
        assertEquals(Arrays.asList("f", "c", "b", "a"), titles(all));
        // Returned items carry their feed, so f reports Podcast's title.
        assertEquals("Podcast", all.get(0).getFeed().getTitle());
        // Limit 2 with offset 2 skips f and c, leaving b and a.
        assertEquals(Arrays.asList("b", "a"), titles(db.getFeedItems(ALL, 2, 2, false)));
        assertEquals(Arrays.asList("a"), titles(db.getFeedItems(VIDEO, 50, 0, false)));
        assertEquals(Arrays.asList("f", "c", "b"), titles(db.getFeedItems(AUDIO, 50, 0, false)));
        assertEquals(Arrays.asList("c"), titles(db.getFeedItems(STARRED, 50, 0, false)));
        assertEquals(Arrays.asList("c", "b"), titles(db.getFeedItemsByFeed(ALL, news, 2, 0, false)));
        // Of the ids a, c and e, the deleted e is filtered out, leaving c and a.
        assertEquals(Arrays.asList("c", "a"), titles(db.getDownloadedFeedItems(ALL, 50, 0,
                Arrays.asList(a.getFeedItemId(), c.getFeedItemId(), e.getFeedItemId()), false)));
        // This query takes no where-clause, so d without an enclosure appears while the deleted e
        // does not: f, d, c, b, a.
        assertEquals(Arrays.asList("f", "d", "c", "b", "a"), titles(db.getFeedItemsOfModules(
                Arrays.asList(newsModule.getModuleId(), db.getModulesByGuid("feed-podcast").get(0).getModuleId()), 50, 0)));

        // history: played items, the last played first
        db.updateEnclosureCurrentPosition(b.getFeedItemId(), 10L);
        // The pause separates b's play time from a's, giving a fixed history order.
        SystemClock.sleep(1000);
        db.updateEnclosureCurrentPosition(a.getFeedItemId(), 5L);
        db.updateEnclosureCurrentPosition(c.getFeedItemId(), 0);
        // a was played last, so it leads; c had position 0 and is absent.
        assertEquals(Arrays.asList("a", "b"), titles(db.getPlayedFeedItems(HISTORY, 50, 0)));

        // saving a feed again adds only new items (by guid, else link) and keeps the flags of stored ones
        FeedItem g = item("g", "audio/mpeg", 7);
        // With no guid, matching falls back to the link.
        g.Guid = null;
        // c matches its stored guid, so it is not added again and keeps its star; g is new.
        db.saveFeedItems(news, Arrays.asList(item("c", "audio/mpeg", 3), g));
        FeedItem g2 = item("g2", "audio/mpeg", 8);
        g2.Guid = null;
        // g2 shares g's link and has no guid, so it is taken as g and skipped.
        g2.Link = g.Link;
        db.saveFeedItems(news, Collections.singletonList(g2));
        // g is in, g2 is not, and c appears only once.
        assertEquals(Arrays.asList("g", "c", "b", "a"), titles(db.getFeedItemsByFeed(ALL, news, 50, 0, false)));
        assertEquals(Arrays.asList("c"), titles(db.getFeedItems(STARRED, 50, 0, false)));
    }

    @Test
    public void updatesAreStored() {
        FeedItem a = item("a", "audio/mpeg", 1);
        db.saveFeedItems(news, Collections.singletonList(a));
        db.updateIsStar(a.getFeedItemId(), true);
        // updateIsRead takes the item itself, while updateIsStar takes the id.
        db.updateIsRead(a, true);
        db.updateEnclosureCurrentPosition(a.getFeedItemId(), 42L);
        FeedItem stored = db.getFeedItems(ALL, 50, 0, false).get(0);
        assertTrue(stored.getIsStar() && stored.getIsRead());
        assertEquals(Long.valueOf(42), stored.getEnclosureCurrentPosition());
        db.updateIsStar(a.getFeedItemId(), false);
        db.updateIsRead(a, false);
        // A deleted item drops out of ALL; undeleting brings it back with star and read still off.
        db.updateIsDeleted(a, true);
        assertTrue(db.getFeedItems(ALL, 50, 0, false).isEmpty());
        db.updateIsDeleted(a, false);
        stored = db.getFeedItems(ALL, 50, 0, false).get(0);
        assertFalse(stored.getIsStar() || stored.getIsRead());

        // modules: added, tab, order, delete (with feed and items)
        Long home = db.getModulesByGuid("home").get(0).getModuleId();
        Long forum = db.getModulesByGuid("forum").get(0).getModuleId();
        db.setModuleAdded(home, false);
        db.setModulesAdded(Arrays.asList(forum, newsModule.getModuleId()), false);
        db.setModuleTab(forum, true);
        assertFalse(db.getModule(home).getIsAdded() || db.getModule(forum).getIsAdded());
        assertTrue(db.getModule(forum).getIsTab());
        // Arguments are id, tab flag, then added flag, as the asserts show: added but not a tab.
        db.setModuleTabAndAdded(home, false, true);
        assertTrue(db.getModule(home).getIsAdded() && !db.getModule(home).getIsTab());
        // The listed modules come first in getModules, and each stores its zero-based place as tab
        // order, so home gets 1.
        db.saveModuleOrder(Arrays.asList(forum, home));
        assertEquals(Arrays.asList(forum, home), Arrays.asList(db.getModules().get(0).getModuleId(), db.getModules().get(1).getModuleId()));
        assertEquals(1, db.getModule(home).getTabOrder());
        // Deleting the module also removes its feed and that feed's items, emptying ALL.
        db.deleteModule(newsModule.getModuleId());
        assertNull(db.getModule(newsModule.getModuleId()));
        assertTrue(db.getFeedsOfModule(newsModule.getModuleId()).isEmpty());
        assertTrue(db.getFeedItems(ALL, 50, 0, false).isEmpty());

        // feed group, settings JSON, layouts
        Module group = new Module();
        group.setType("FeedGroup");
        group.setName("Mine");
        db.insertModule(group);
        // Sets the group's name and JSON in one call.
        db.updateFeedGroup(group.getModuleId(), "Ours", "{\"moduleIds\":[1]}");
        assertEquals("Ours", db.getModule(group.getModuleId()).getName());
        assertEquals("{\"moduleIds\":[1]}", db.getModule(group.getModuleId()).getJsonData());
        db.updateModuleJsonData(forum, "{\"Url\":\"http://127.0.0.1:1\"}");
        assertEquals("{\"Url\":\"http://127.0.0.1:1\"}", db.getModule(forum).getJsonData());
        db.updateModuleLayout(group.getModuleId(), "GRID");
        assertEquals("GRID", db.getModule(group.getModuleId()).getLayout());
        // Resetting clears every module's own layout, so modules fall back to the default, which
        // stays set.
        db.setDefaultLayout("TILE");
        db.resetModuleLayouts();
        assertNull(db.getModule(group.getModuleId()).getLayout());
        assertEquals("TILE", db.getDefaultLayout());

        // forum topic: the last page read
        assertNull(db.findForumTopic(forum, "t1"));
        // No topic was stored for t1, so a new one is built here.
        ForumTopic topic = new ForumTopic();
        topic.setModuleId(forum);
        topic.setApiTopicId("t1");
        topic.setLastPageIndex(2L);
        // The first save inserts; saving the row found next updates it rather than adding another.
        db.saveForumTopic(topic);
        topic = db.findForumTopic(forum, "t1");
        topic.setLastPageIndex(5L);
        db.saveForumTopic(topic);
        assertEquals(Long.valueOf(5), db.findForumTopic(forum, "t1").getLastPageIndex());
    }
}
