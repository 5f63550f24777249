/*
 * Reads Atom feeds through FeedParser. The constructor sets the root to an Atom feed, gives Atom
 * elements unprefixed keys, and reads entries straight under the root with no channel element.
 * readFeed and readItem map each key to Feed or FeedItem fields, and link elements are chosen by
 * rel.
 */
package core.base.feed.parser;

import android.content.Context;

import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom 1.0 (RFC 4287). */
public class AtomFeedParser extends FeedParser {
    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomFeedParser(Context context) {
        super(ATOM, "feed", ATOM, null, "entry");
    }

    /** href of a link with the given rel (a link without rel is "alternate"), else null. */
    private static String link(XmlPullParser parser, String rel) {
        String linkRel = parser.getAttributeValue(null, "rel");
        // Example: a link with rel absent or "alternate", asked for "alternate", gives its href.
        // rel "self" matches neither alternate nor enclosure, so that link is skipped.
        return rel.equals(linkRel == null ? "alternate" : linkRel) ? parser.getAttributeValue(null, "href") : null;
    }

    @Override
    boolean readFeed(XmlPullParser parser, String key, Feed feed) throws Exception {
        switch (key) {
            case "title": fillTitle(feed, text(parser)); return true;
            case "link":
                if (link(parser, "alternate") != null) {
                    fillWebLink(feed, link(parser, "alternate"));
                }
                // A link element only carries attributes, so returning false lets the base class
                // skip to its end tag.
                return false;
            default: return false;
        }
    }

    @Override
    boolean readItem(XmlPullParser parser, String key, FeedItem item) throws Exception {
        switch (key) {
            case "id": item.setGuid(text(parser)); return true;
            case "title": item.setTitle(text(parser)); return true;
            case "link":
                if (link(parser, "alternate") != null) {
                    item.setLink(link(parser, "alternate"));
                } else if (link(parser, "enclosure") != null) {
                    item.setEnclosureLink(link(parser, "enclosure"));
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                }
                return false;
            case "published": item.setPubDate(parseDate(text(parser))); return true;
            case "updated":
                String updated = text(parser);
                // The text is read first to move the parser past the element. updated fills the
                // date only when no published date was read yet, and a later published element
                // still overwrites it.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(updated));
                }
                return true;
            case "summary": item.setDescription(text(parser)); return true;
            case "content":
                String content = text(parser);
                // content fills the description only if summary did not, and a later summary
                // replaces it.
                if (item.getDescription() == null) {
                    item.setDescription(content);
                }
                return true;
            // childText keeps the author's name child and passes over the other children.
            case "author": item.setAuthor(childText(parser, "name")); return true;
            case "media:thumbnail": item.setImageUrl(parser.getAttributeValue(null, "url")); return false;
            default: return false;
        }
    }
}
