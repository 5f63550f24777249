package lib.app.forum.model;

/** A topic as the server shows it to the current user: counts, moderation flags and permissions. */
public class ForumTopicInfo {
    public String topicId;
    public String forumId;
    public String title;
    public String authorName;
    public int replyCount;
    public int postCount;
    public boolean isApproved;
    public boolean isDeleted;
    public boolean isSticky;
    public boolean isClosed;
    public boolean isSubscribed;
    /**
     * The can* flags are the current user's rights; the is* flags are the topic's state.
     */
    public boolean canApprove;
    public boolean canDelete;
    public boolean canStick;
    public boolean canClose;
    public boolean canMove;
    public boolean autoSubscribe;
}
