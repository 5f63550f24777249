package common.app.data.forum;

import java.util.Date;

/** A post of a topic or of a conversation. */
public class ForumPost {
    public String postId;
    public String authorName;
    public String avatarUrl;
    public String content;
    public Date date;
    /**
     * Edit permission is carried per post.
     */
    public boolean canEdit;
}
