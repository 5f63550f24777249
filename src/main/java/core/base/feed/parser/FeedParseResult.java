package core.base.feed.parser;

import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;

import java.util.List;

/**
 * What a feed parser gives back: whether the feed could be read, the feed (its Title and WebLink
 * filled in when they were empty) and the items it holds.
 */
public class FeedParseResult {
    /**
     * Failed comes with the feed passed in and an empty list, never a null one.
     */
    public enum ParseStatus { Success, Failed }

    private final ParseStatus status;
    private final Feed feed;
    private final List<FeedItem> items;

    /**
     * The list is kept as passed, not copied.
     */
    public FeedParseResult(ParseStatus status, Feed feed, List<FeedItem> items) {
        this.status = status;
        this.feed = feed;
        this.items = items;
    }

    public ParseStatus getStatus() { return status; }

    public Feed getFeed() { return feed; }

    public List<FeedItem> getItems() { return items; }
}
