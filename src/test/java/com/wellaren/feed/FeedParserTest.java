/*
 * Checks the RSS, Atom and RDF parsers against feeds served by a local FeedServer, and checks the
 * Feedly and iTunes search interfaces built with Retrofit against the same server. The three XML
 * templates are registered at server paths, and the RSS one takes the served audio address through
 * formatted(). parse builds a Feed holding only the link and hands it to the parser chosen by
 * number, so each parser fetches the document itself. A new server starts for each test instance
 * and stops after each test.
 */
package com.wellaren.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.feedly.FeedlySearchResult;
import com.wellaren.feedly.FeedlyService;
import com.wellaren.itunes.ITunesSearchResult;
import com.wellaren.itunes.ITunesService;

import core.base.feed.parser.AtomFeedParser;
import core.base.feed.parser.FeedParseResult;
import core.base.feed.parser.RdfFeedParser;
import core.base.feed.parser.RssFeedParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import server.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * The enclosure url is a %s placeholder for the served audio address. itunes:duration 1:02 and
     * itunes:image are read into the item.
     */
    static final String RSS = """
            <rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>
            <title>Garden Talk</title><link>http://garden.example/</link>
            <image><title>Logo</title><url>http://garden.example/logo.png</url></image>
            <item><title>Roses</title><link>http://garden.example/roses</link><guid>r1</guid>
            <pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><description><![CDATA[<p>Pruning</p>]]></description>
            <enclosure url="%s" type="audio/wav" length="32044"/><itunes:duration>1:02</itunes:duration>
            <itunes:image href="http://garden.example/roses.png"/></item>
            </channel></rss>""";
    /**
     * Atom feed with a self link and a plain link; the plain one becomes the web link, and the
     * enclosure comes from the link with rel enclosure.
     */
    static final String ATOM = """
            <feed xmlns="http://www.w3.org/2005/Atom"><title>Night Sky</title>
            <link rel="self" href="http://sky.example/feed"/><link href="http://sky.example/"/>
            <entry><id>urn:moon</id><title>Moon</title><link href="http://sky.example/moon"/>
            <link rel="enclosure" type="audio/mpeg" href="http://sky.example/moon.mp3"/>
            <updated>2024-03-04T05:06:07Z</updated><summary>Phases</summary><author><name>Ann</name></author></entry>
            </feed>""";
    /**
     * RSS 1.0 wrapped in rdf:RDF, with the item date in dc:date carrying a +01:00 offset.
     */
    static final String RDF = """
            <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns="http://purl.org/rss/1.0/" xmlns:dc="http://purl.org/dc/elements/1.1/">
            <channel rdf:about="http://old.example/"><title>Old News</title><link>http://old.example/</link></channel>
            <item rdf:about="http://old.example/1"><title>First</title><link>http://old.example/1</link><dc:date>2003-12-13T18:30:02+01:00</dc:date></item>
            </rdf:RDF>""";

    private final FeedServer server;

    /**
     * JUnit builds a fresh instance for each test, so every test gets its own server.
     */
    public FeedParserTest() throws Exception {
        server = new FeedServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * parser picks the implementation: 0 is RSS, 1 is Atom, and any other value is RDF.
     */
    private FeedParseResult parse(String url, int parser) {
        Feed feed = new Feed();
        feed.setLink(url);
        switch (parser) {
            case 0: return new RssFeedParser(RuntimeEnvironment.getApplication()).parse(feed);
            case 1: return new AtomFeedParser(RuntimeEnvironment.getApplication()).parse(feed);
            default: return new RdfFeedParser(RuntimeEnvironment.getApplication()).parse(feed);
        }
    }

    @Test
    public void parsesServedRssAtomAndRdfFeeds() {
        String audio = server.addAudio("/roses.wav", 2);
        FeedParseResult rss = parse(server.addFeed("/garden.xml", RSS.formatted(audio)), 0);
        assertEquals(FeedParseResult.ParseStatus.Success, rss.getStatus());
        assertEquals("Garden Talk", rss.getFeed().getTitle());
        assertEquals("http://garden.example/", rss.getFeed().getWebLink());
        FeedItem roses = rss.getItems().get(0);
        assertEquals(1, rss.getItems().size());
        assertEquals("Roses", roses.getTitle());
        assertEquals("http://garden.example/roses", roses.getLink());
        // The CDATA body is kept as raw HTML, markup included.
        assertEquals("<p>Pruning</p>", roses.getDescription());
        // Epoch milliseconds of the GMT pubDate.
        assertEquals(1704189600000L, roses.getPubDate().getTime());
        assertEquals(audio, roses.getEnclosureLink());
        assertEquals("audio/wav", roses.getEnclosureType());
        // 1:02 is read as minutes and seconds: 62 s, stored as 62000 ms.
        assertEquals(Long.valueOf(62000), roses.getEnclosureDuration());
        assertEquals("http://garden.example/roses.png", roses.getImageUrl());

        String skyUrl = server.addFeed("/sky.xml", ATOM);
        // The RSS parser reports Failed on an Atom document, so each format needs its own parser.
        assertEquals(FeedParseResult.ParseStatus.Failed, parse(skyUrl, 0).getStatus());
        FeedParseResult atom = parse(skyUrl, 1);
        assertEquals("Night Sky", atom.getFeed().getTitle());
        // With two links, the one without rel is the web link, not the self link.
        assertEquals("http://sky.example/", atom.getFeed().getWebLink());
        FeedItem moon = atom.getItems().get(0);
        assertEquals("Moon", moon.getTitle());
        assertEquals("http://sky.example/moon", moon.getLink());
        assertEquals("http://sky.example/moon.mp3", moon.getEnclosureLink());
        // The updated element supplies the publish date.
        assertEquals(1709528767000L, moon.getPubDate().getTime());
        // The author comes from author/name.
        assertEquals("Ann", moon.getAuthor());

        String oldUrl = server.addFeed("/old.rdf", RDF);
        // Likewise, the Atom parser fails on the RDF document.
        assertEquals(FeedParseResult.ParseStatus.Failed, parse(oldUrl, 1).getStatus());
        FeedParseResult rdf = parse(oldUrl, 2);
        assertEquals("Old News", rdf.getFeed().getTitle());
        FeedItem first = rdf.getItems().get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://old.example/1", first.getLink());
        // The +01:00 offset is applied, so the stored instant is one hour earlier in UTC than the
        // clock reading in dc:date.
        assertEquals(1071336602000L, first.getPubDate().getTime());
    }

    @Test
    public void unknownFeedAddressFails() {
        // An address the server never registered.
        FeedParseResult result = parse(server.url("/nothing.xml"), 0);
        assertEquals(FeedParseResult.ParseStatus.Failed, result.getStatus());
        assertEquals(0, result.getItems().size());
        // A failed parse still returns a feed object, with no title set.
        assertNull(result.getFeed().getTitle());
    }

    @Test
    public void feedlyAndITunesSearchFindAServedFeedByTitle() throws Exception {
        String gardenUrl = server.addFeed("/garden.xml", RSS.formatted(server.addAudio("/roses.wav", 1)));
        server.addFeed("/sky.xml", ATOM);
        // Both service interfaces are created on one Retrofit whose base URL is the local server,
        // so their requests go there.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(server.getUrl()).addConverterFactory(GsonConverterFactory.create()).build();

        List<FeedlySearchResult> feeds = retrofit.create(FeedlyService.class).search("garden", "1000").execute().body().getResults();
        // Only the garden feed matches, although the sky feed is also served.
        assertEquals(1, feeds.size());
        // The Feedly id is the feed address with feed/ in front.
        assertEquals("feed/" + gardenUrl, feeds.get(0).getFeedId());
        assertEquals("Garden Talk", feeds.get(0).getTitle());
        assertEquals("http://garden.example/", feeds.get(0).getWebsite());

        // The uppercase term still finds the feed, so the served iTunes search ignores case.
        List<ITunesSearchResult> podcasts = retrofit.create(ITunesService.class).search("podcast", "GARDEN").execute().body().getResults();
        assertEquals(1, podcasts.size());
        assertEquals(gardenUrl, podcasts.get(0).getFeedUrl());
        assertEquals("Garden Talk", podcasts.get(0).getCollectionName());
    }
}
