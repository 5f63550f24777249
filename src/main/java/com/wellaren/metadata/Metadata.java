package com.wellaren.metadata;

import com.google.gson.Gson;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's bundled configuration (assets/metadata.json): settings, languages, theme and the modules the
 * database is seeded with. A module's own settings are the JSON in its JsonData.
 */
public class Metadata {
    /**
     * Field names match the JSON keys exactly, which is why they keep their capitalized form.
     */
    public MetadataSetting MetadataSetting;
    public MetadataApplication MetadataApplication;
    public List<MetadataLanguage> MetadataLanguages;
    public MetadataTheme MetadataTheme;
    /** Guid of the module the app opens with. */
    public String DefaultModuleGuid;
    public List<Module> MetadataModules;

    /** All feeds; the playlist refreshes it when it loads. */
    public transient List<Feed> feeds;
    /** The feed settings of the feed's module, by feed id. */
    public transient Map<Long, MetadataModuleFeed> moduleFeeds = new HashMap<>();

    /**
     * Parses the JsonData of the module with this guid as Twitter settings, afresh on each call.
     * Returns null when no module matches. moduleGuid must not be null.
     */
    public MetadataModuleTwitter getTwitterMetadata(String moduleGuid) {
        for (Module module : MetadataModules) {
            if (moduleGuid.equals(module.getGuid()))
                return new Gson().fromJson(module.getJsonData(), MetadataModuleTwitter.class);
        }
        return null;
    }
}
