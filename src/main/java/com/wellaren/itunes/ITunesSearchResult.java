package com.wellaren.itunes;

/** One podcast found by iTunes: its name, its feed's URL and its artwork in four sizes. */
public class ITunesSearchResult {
    /**
     * Field names match the keys of the iTunes response, so renaming one leaves it unfilled.
     */
    private String collectionName;
    private String feedUrl;
    /**
     * Any of these is null when the result lacks that key.
     */
    private String artworkUrl600;
    private String artworkUrl100;
    private String artworkUrl60;
    private String artworkUrl30;

    public String getCollectionName() { return collectionName; }

    public String getFeedUrl() { return feedUrl; }

    public String getArtworkUrl600() { return artworkUrl600; }

    public String getArtworkUrl100() { return artworkUrl100; }

    public String getArtworkUrl60() { return artworkUrl60; }

    public String getArtworkUrl30() { return artworkUrl30; }
}
