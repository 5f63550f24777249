package com.wellaren.feedly;

import java.util.List;

/** The body of a Feedly feed search. */
public class FeedlySearchResponse {
    /**
     * Filled from the response body; null when the body has no results.
     */
    private List<FeedlySearchResult> results;

    public List<FeedlySearchResult> getResults() { return results; }
}
