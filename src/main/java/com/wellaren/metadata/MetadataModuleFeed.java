package com.wellaren.metadata;

/** The settings of a Feed module (its JsonData): the feed it is seeded with, and whether its items may be deleted. */
public class MetadataModuleFeed {
    public String Link;
    public String Title;
    /** "RSS", "ATOM" or "RDF". */
    public String FeedType;
    /**
     * A key absent from the JSON means false, so items may not be deleted.
     */
    public boolean IsAllowDelete;
}
