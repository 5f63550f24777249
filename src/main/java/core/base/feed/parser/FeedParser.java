package core.base.feed.parser;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What the RSS, Atom and RDF parsers share: fetching feed.getLink(), checking the root element and
 * walking the channel and its items. Elements a parser does not read are skipped with their children.
 */
abstract class FeedParser {
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /**
     * Tried in order; the first that parses wins. Parsing may stop before trailing text, so the
     * date-only pattern comes last, where it cannot cut the time off a full timestamp.
     */
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    private final String rootNamespace;
    private final String rootName;
    /** Namespace of the format's own elements: their keys carry no prefix. */
    private final String namespace;
    /** Element holding the feed's title and link under the root (null: the root itself). */
    private final String channelName;
    private final String itemName;

    /**
     * An empty rootNamespace or namespace means elements without a namespace, as in RSS.
     */
    FeedParser(String rootNamespace, String rootName, String namespace, String channelName, String itemName) {
        this.rootNamespace = rootNamespace;
        this.rootName = rootName;
        this.namespace = namespace;
        this.channelName = channelName;
        this.itemName = itemName;
    }

    /** Reads an element of the channel (RSS and RDF: its title and link); returns false when it was not consumed (it is then skipped). */
    boolean readFeed(XmlPullParser parser, String key, Feed feed) throws Exception {
        switch (key) {
            case "title": fillTitle(feed, text(parser)); return true;
            case "link": fillWebLink(feed, text(parser)); return true;
            default: return false;
        }
    }

    /** Reads an element of an item, first the item's own element; returns false when it was not consumed. */
    abstract boolean readItem(XmlPullParser parser, String key, FeedItem item) throws Exception;

    public FeedParseResult parse(Feed feed) {
        List<FeedItem> items = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // At most 15 s to connect and 30 s between reads; a timeout ends in Failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 ends in Failed.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                // Moves to the root start tag past the prolog; text before it throws and ends in
                // Failed.
                parser.nextTag();
                // A root of another format gives Failed rather than an exception.
                if (rootName.equals(parser.getName()) && rootNamespace.equals(parser.getNamespace())) {
                    readChildren(parser, feed, null, items);
                    return new FeedParseResult(FeedParseResult.ParseStatus.Success, feed, items);
                }
            }
        } catch (Exception ex) {
            Log.w("FeedParser", feed.getLink() + ": " + ex);
        } finally {
            // The connection is closed on success, failure and early return alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new FeedParseResult(FeedParseResult.ParseStatus.Failed, feed, new ArrayList<FeedItem>());
    }

    /** Reads the children of the element the parser is on, up to its end tag. */
    private void readChildren(XmlPullParser parser, Feed feed, FeedItem item, List<FeedItem> items) throws Exception {
        // Each child is consumed through its own end tag, so the next END_TAG seen is the current
        // element's.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key = key(parser);
            // Items are recognized only outside an item; the same name inside an item goes to
            // readItem.
            if (item == null && key.equals(itemName)) {
                FeedItem newItem = new FeedItem();
                // readItem first sees the item's own start tag (RDF reads rdf:about from it); its
                // result is ignored and the children follow.
                readItem(parser, key, newItem);
                readChildren(parser, feed, newItem, items);
                // Added once its children are read, so items keep document order.
                items.add(newItem);
            } else if (item == null && key.equals(channelName)) {
                readChildren(parser, feed, null, items);
            } else if (!(item == null ? readFeed(parser, key, feed) : readItem(parser, key, item))) {
                skip(parser);
            }
        }
    }

    private String key(XmlPullParser parser) {
        String ns = parser.getNamespace();
        // Keys depend on the namespace URI, not the document's prefix. Unknown namespaces get "?:"
        // and match no case, so those elements are skipped.
        String prefix = ns.equals(namespace) ? "" : ITUNES.equals(ns) ? "itunes:" : MEDIA.equals(ns) ? "media:" : DC.equals(ns) ? "dc:" : "?:";
        return prefix + parser.getName();
    }

    private static void skip(XmlPullParser parser) throws Exception {
        // Starts on a start tag at depth 1 and stops on its matching end tag.
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
        }
    }

    /** The text of the element the parser is on (markup inside it dropped); leaves the parser on its end tag. */
    static String text(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
            depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
        }
        return text.toString().trim();
    }

    /** The text of the first child element named childName (e.g. an Atom author's name). */
    static String childText(XmlPullParser parser, String childName) throws Exception {
        String value = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // text() runs for every child so the loop stays at this element's level; only the
                // first match is kept, null if none.
                boolean wanted = value == null && childName.equals(parser.getName());
                String text = text(parser);
                value = wanted ? text : value;
            }
        }
        return value;
    }

    static void fillTitle(Feed feed, String title) {
        // Only an empty title is filled, so a title already set on the feed wins over the
        // document's.
        if (TextUtils.isEmpty(feed.getTitle())) {
            feed.setTitle(title);
        }
    }

    static void fillWebLink(Feed feed, String webLink) {
        if (TextUtils.isEmpty(feed.getWebLink())) {
            feed.setWebLink(webLink);
        }
    }

    /** RFC 822 (RSS) or ISO 8601 / W3C-DTF (Atom, Dublin Core) dates; null when unreadable. */
    static Date parseDate(String value) {
        // value must not be null. Drops fractional seconds, turns a trailing Z into +0000 and
        // removes the colon of an hh:mm offset, so "+05:30" becomes "+0530" and fits the Z
        // patterns.
        String date = value.trim().replaceFirst("(\\d)\\.\\d+", "$1").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : DATE_FORMATS) {
            try {
                // A new SimpleDateFormat per attempt, so no instance is shared between threads.
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** An itunes:duration ("seconds", "m:ss" or "h:mm:ss") in milliseconds; null when unreadable. */
    static Long parseDuration(String value) {
        // Example: "1:02:03" gives (1*60 + 2)*60 + 3 = 3723 s, returned as 3723000 ms. An empty
        // part or a decimal such as "1.5" gives null.
        try {
            long seconds = 0;
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
            return seconds * 1000;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
