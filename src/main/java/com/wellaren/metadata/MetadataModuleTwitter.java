package com.wellaren.metadata;

/** The settings of a Twitter module (its JsonData). */
public class MetadataModuleTwitter {
    public String ConsumerKey;
    public String ConsumerSecret;
    /** "User", "Search", "Collection" or "List". */
    public String TimelineType;
    /**
     * What these two hold depends on TimelineType.
     */
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
