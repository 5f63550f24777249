/*
 * One feed from a Feedly search, filled from the response body and read only through its getters;
 * sorting a list of these puts the feeds with the most subscribers first.
 */
package com.wellaren.feedly;

/** One feed found by Feedly; feedId is "feed/" followed by the feed's URL. Sorts by subscribers, most first. */
public class FeedlySearchResult implements Comparable<FeedlySearchResult> {
    private String feedId;
    private String title;
    private String website;
    private Long subscribers;
    private String visualUrl;
    private String iconUrl;
    private String coverUrl;

    public String getFeedId() { return feedId; }

    public String getTitle() { return title; }

    public String getWebsite() { return website; }

    public Long getSubscribers() { return subscribers; }

    public String getVisualUrl() { return visualUrl; }

    public String getIconUrl() { return iconUrl; }

    public String getCoverUrl() { return coverUrl; }

    @Override
    public int compareTo(FeedlySearchResult other) {
        // A missing count counts as zero. The arguments to Long.compare are swapped to sort in
        // descending order, e.g. 500 against 20 compares 20 with 500, which is negative, so the
        // 500 feed comes first.
        long mine = subscribers == null ? 0 : subscribers;
        long theirs = other.subscribers == null ? 0 : other.subscribers;
        return Long.compare(theirs, mine);
    }
}
