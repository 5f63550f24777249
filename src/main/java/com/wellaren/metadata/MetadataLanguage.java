package com.wellaren.metadata;

/** A display language the settings offer. */
public class MetadataLanguage {
    public String Name;
    /**
     * Both field names match the configuration's JSON keys.
     */
    public String LocaleCode;
}
