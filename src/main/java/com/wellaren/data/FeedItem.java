package com.wellaren.data;

import java.util.Date;

/**
 * An item of a feed (an article or an episode with its enclosure): one row of the FeedItem table.
 */
public class FeedItem {
    Long FeedItemId;
    Long FeedId;
    String Guid;
    String Title;
    String Link;
    String Description;
    String Author;
    String ImageUrl;
    Date PubDate;
    String EnclosureLink;
    String EnclosureType;
    Long EnclosureDuration;
    Long EnclosureCurrentPosition;
    boolean IsRead;
    boolean IsStar;
    boolean IsDeleted;
    Date PlayDate;
    Feed Feed;

    /** -1/-2 = not downloaded, else the ExoPlayer Download.state. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }

    public String getTitle() { return Title; }

    /** The enclosure's URL: what the player plays and what a download is keyed by. */
    public String getMediaUrl() { return EnclosureLink; }

    public String getEnclosureLink() { return EnclosureLink; }

    public Long getEnclosureDuration() { return EnclosureDuration; }

    public Long getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(long position) { EnclosureCurrentPosition = position; }

    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }

    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }

    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }

    public Feed getFeed() { return Feed; }
}
