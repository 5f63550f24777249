package com.wellaren.itunes;

import java.util.List;

/** The body of an iTunes search. */
public class ITunesSearchResponse {
    /**
     * Set only by deserialization from the body's "results" field. It may be null.
     */
    private List<ITunesSearchResult> results;

    public List<ITunesSearchResult> getResults() { return results; }
}
