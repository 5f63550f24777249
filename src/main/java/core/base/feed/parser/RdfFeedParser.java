/*
 * Reads RDF feeds: the root is rdf:RDF, RSS 1.0 elements get unprefixed keys, and the channel
 * supplies the feed's title and link through the base readFeed.
 */
package core.base.feed.parser;

import android.content.Context;

import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RDF Site Summary (RSS 1.0) with Dublin Core dates and creators. */
public class RdfFeedParser extends FeedParser {
    public RdfFeedParser(Context context) {
        super(RDF, "RDF", "http://purl.org/rss/1.0/", "channel", "item");
    }

    @Override
    boolean readItem(XmlPullParser parser, String key, FeedItem item) throws Exception {
        switch (key) {
            // Receives the item's own start tag, whose rdf:about becomes the guid. The return
            // value is not used for this element.
            case "item": item.setGuid(parser.getAttributeValue(RDF, "about")); return false;
            case "title": item.setTitle(text(parser)); return true;
            case "link": item.setLink(text(parser)); return true;
            case "description": item.setDescription(text(parser)); return true;
            case "dc:date": item.setPubDate(parseDate(text(parser))); return true;
            case "dc:creator": item.setAuthor(text(parser)); return true;
            default: return false;
        }
    }
}
