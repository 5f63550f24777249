/*
 * Reads RSS feeds whose elements carry no namespace. It checks for the rss root, takes the title
 * and link from the channel, and maps item elements here. The base class prefixes iTunes and Media
 * RSS keys.
 */
package core.base.feed.parser;

import android.content.Context;

import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 0.9x/2.0 (with the iTunes and Media RSS extensions podcasts use). */
public class RssFeedParser extends FeedParser {
    public RssFeedParser(Context context) {
        super("", "rss", "", "channel", "item");
    }

    @Override
    boolean readItem(XmlPullParser parser, String key, FeedItem item) throws Exception {
        switch (key) {
            case "title": item.setTitle(text(parser)); return true;
            case "link": item.setLink(text(parser)); return true;
            case "guid": item.setGuid(text(parser)); return true;
            case "description": item.setDescription(text(parser)); return true;
            case "pubDate": item.setPubDate(parseDate(text(parser))); return true;
            case "author": item.setAuthor(text(parser)); return true;
            case "enclosure":
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                // Attribute-only elements return false so the base class skips them.
                return false;
            // Example: "1:02:03" is 3723 seconds, stored as 3723000 ms; an unreadable value stores
            // null.
            case "itunes:duration": item.setEnclosureDuration(parseDuration(text(parser))); return true;
            case "itunes:image": item.setImageUrl(parser.getAttributeValue(null, "href")); return false;
            // itunes:image and media:thumbnail both set the image URL, and whichever comes later
            // wins.
            case "media:thumbnail": item.setImageUrl(parser.getAttributeValue(null, "url")); return false;
            default: return false;
        }
    }
}
