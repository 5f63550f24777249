package com.wellaren.metadata;

/** What the configuration tells about the app build. */
public class MetadataApplication {
    /**
     * The name matches its key in the configuration JSON.
     */
    public String BuildTemplateVersionName;
}
