package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import app.core.helper.ForumApi;

/**
 * Starts a conversation with the members named (extra ARG_MODULE_ID), or, with the extra
 * ARG_CONVERSATION_ID, replies to that conversation (text only). Success closes the screen with
 * RESULT_FIRST_USER.
 */
public class ForumNewConversationActivity extends ForumNewMessageActivity {
    private String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, which sets toText and titleText. A reply needs neither
        // recipients nor a title, so both fields are hidden.
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        if (conversationId != null) {
            toText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }
    }

    @Override
    protected ForumApi.Result<?> send(List<String> to, String title, String text) {
        // A reply uses only the text; the recipients and title typed (if any) are dropped.
        if (conversationId != null)
            return appContext.forumApi.replyConversation(moduleId, conversationId, text);
        return appContext.forumApi.newConversation(moduleId, to, title, text);
    }
}
