package com.wellaren.data;

/**
 * What the app remembers of a forum topic: the last page read. One row of the ForumTopic table.
 */
public class ForumTopic {
    Long Id;
    Long ModuleId;
    String ApiForumId;
    String ApiTopicId;
    /**
     * Boxed, so it is null until set. Unboxing it without a check throws a NullPointerException.
     */
    Long LastPageIndex;

    public ForumTopic() {
    }

    public Long getLastPageIndex() { return LastPageIndex; }
    public void setLastPageIndex(Long lastPageIndex) { LastPageIndex = lastPageIndex; }

    public void setApiForumId(String apiForumId) { ApiForumId = apiForumId; }
    public void setApiTopicId(String apiTopicId) { ApiTopicId = apiTopicId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
}
