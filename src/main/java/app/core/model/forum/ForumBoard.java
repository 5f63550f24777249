package app.core.model.forum;

/** One forum (board) of a forum server; forums nest through parentId (null at the top). */
public class ForumBoard {
    public String forumId;
    public String parentId;
    public String name;
    public String description;
    /**
     * A primitive, so a count missing from the reply stays 0.
     */
    public int topicCount;
}
