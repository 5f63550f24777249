package com.wellaren.context;

import core.common.data.forum.Conversation;
import lib.app.forum.model.ForumTopicInfo;

/** The forum objects currently open: the opener sets them before the screen that reads them starts. */
public class ForumSession {
    /**
     * These are plain shared fields, so each open overwrites what the previous one set.
     */
    public ForumTopicInfo currentTopic;
    public Conversation currentConversation;
}
