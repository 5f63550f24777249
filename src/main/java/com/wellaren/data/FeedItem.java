/*
 * Data holder for one feed item, plus the enclosure fields that playback and downloads rely on.
 * MediaManager plays getMediaUrl() and resumes from EnclosureCurrentPosition, and DownloadTracker
 * finds a download by the same URL. The public DownloadState, PercentDownloaded, isPlaying and
 * playState fields have no accessors and are read and written directly.
 */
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
    /**
     * Boxed so that null can mean unknown. MediaManager.play starts at 0 when the position is
     * null, or when position >= duration (for example 3600000 of 3600000).
     */
    Long EnclosureDuration;
    Long EnclosureCurrentPosition;
    boolean IsRead;
    boolean IsStar;
    boolean IsDeleted;
    Date PlayDate;
    /**
     * Only code in this package can set it, and getFeed() may return null; MediaManager.play
     * checks for null before reading the feed id.
     */
    Feed Feed;

    /** -1/-2 = not downloaded, else the ExoPlayer Download.state. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }

    public void setGuid(String guid) { Guid = guid; }

    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }

    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }

    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }

    public String getAuthor() { return Author; }
    public void setAuthor(String author) { Author = author; }

    public String getImageUrl() { return ImageUrl; }
    public void setImageUrl(String imageUrl) { ImageUrl = imageUrl; }

    public Date getPubDate() { return PubDate; }
    public void setPubDate(Date pubDate) { PubDate = pubDate; }

    /** The enclosure's URL: what the player plays and what a download is keyed by. */
    public String getMediaUrl() { return EnclosureLink; }

    /**
     * This reads the same field as getMediaUrl(), so changing the link also changes which download
     * and playback the item matches.
     */
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String enclosureLink) { EnclosureLink = enclosureLink; }

    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String enclosureType) { EnclosureType = enclosureType; }

    /** Milliseconds, the unit of the player's positions. */
    public Long getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Long enclosureDuration) { EnclosureDuration = enclosureDuration; }

    public Long getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    /**
     * Takes a primitive, so this setter can change the position but cannot clear it back to null.
     */
    public void setEnclosureCurrentPosition(long position) { EnclosureCurrentPosition = position; }

    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }

    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }

    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }

    public Feed getFeed() { return Feed; }
}
