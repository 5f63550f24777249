/*
 * Plain data holder for one feed row with no logic or checks: package-private fields behind
 * getters and setters that store and return values as given, nulls included.
 */
package com.wellaren.data;

/**
 * A feed (RSS, Atom or RDF) that belongs to a Feed module: one row of the Feed table.
 */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    /**
     * Package-private with a getter and no setter, so outside com.wellaren.data the id can only be
     * read, and it stays null until code in this package assigns it.
     */
    Long FeedId;
    Long ModuleId;
    String Guid;
    String Link;
    String WebLink;
    String Title;
    String FavIcon;
    FeedTypeEnum FeedType;
    /**
     * These three flags have setters only, so code outside the package can write them but not read
     * them back.
     */
    boolean IsCreatedByUser;
    boolean IsTextRTL;
    boolean IsOpenLinkExtBrowser;

    public Long getFeedId() { return FeedId; }

    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }

    public void setGuid(String guid) { Guid = guid; }

    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }

    public String getWebLink() { return WebLink; }
    public void setWebLink(String webLink) { WebLink = webLink; }

    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }

    public String getFavIcon() { return FavIcon; }
    public void setFavIcon(String favIcon) { FavIcon = favIcon; }

    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }

    public void setIsCreatedByUser(boolean isCreatedByUser) { IsCreatedByUser = isCreatedByUser; }
    public void setIsTextRTL(boolean isTextRTL) { IsTextRTL = isTextRTL; }
    public void setIsOpenLinkExtBrowser(boolean isOpenLinkExtBrowser) { IsOpenLinkExtBrowser = isOpenLinkExtBrowser; }
}
