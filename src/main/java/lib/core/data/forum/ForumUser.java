package lib.core.data.forum;

/** A member of a forum. */
public class ForumUser {
    public String userId;
    /**
     * userName holds the name the member signs in with.
     */
    public String userName;
    public String displayName;
    public String avatarUrl;
    public String summary;
}
