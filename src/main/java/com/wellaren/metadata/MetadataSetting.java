package com.wellaren.metadata;

/** App-wide switches and links from the bundled configuration. */
public class MetadataSetting {
    /**
     * Field names match the JSON keys. A boolean whose key is missing stays false, so every switch
     * here is off unless the configuration sets it.
     */
    public boolean IsShowSettingMessageStore;
    public String PrivacyPolicyUrl;
    public boolean IsGDPREnabled;
    public String HelpLink;
    public String FeedbackEmail;
    public boolean IsAllowExploreFeed;
    public boolean IsAllowExploreTab;
    public boolean IsAllowExploreCreateGroup;
    /** Search keywords that give no results, ";"-separated. */
    public String SearchKeywordFilter;
    /** "B" feeds and podcasts, "F" feeds, "P" podcasts, "D" no search. */
    public String ExploreFeedSearchType;
    public String ExploreFeedModuleGuid;
    public String ExploreForumModuleGuid;
    public boolean IsShowPlusOnHomeTabbar;
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowShare;
}
