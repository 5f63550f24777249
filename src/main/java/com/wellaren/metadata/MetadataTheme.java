package com.wellaren.metadata;

/** The app's colours ("#RRGGBB"). */
public class MetadataTheme {
    /**
     * Kept as strings. They are not parsed here.
     */
    public String ActionBarBgColor;
    public String AccentColor;
}
