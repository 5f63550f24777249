package com.wellaren.fragment.forum;

import g.a.a.f;

/**
 * The buttons of the reply dialog: Submit checks the text and sends it.
 */
public class ForumThreadItemFragment$ReplyPrompt$ButtonHandler extends f.e {
    public final ForumThreadItemFragment$ReplyPrompt owner;

    public ForumThreadItemFragment$ReplyPrompt$ButtonHandler(ForumThreadItemFragment$ReplyPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onPositive(f dialog) {
        new ForumThreadItemFragment$ReplyPrompt$ButtonHandler$Submit(this, dialog).run();
    }
}
