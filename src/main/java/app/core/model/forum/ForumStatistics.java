package app.core.model.forum;

/** Board statistics; a null field is one the server does not report. */
public class ForumStatistics {
    /**
     * Integer rather than int, so a figure missing from the reply stays null instead of 0.
     */
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
