package com.wellaren.fragment.forum;

import g.a.a.f;

/**
 * The buttons of the edit dialog: Submit checks the text and sends it.
 */
public class ForumThreadItemFragment$EditPrompt$ButtonHandler extends f.e {
    public final ForumThreadItemFragment$EditPrompt owner;

    public ForumThreadItemFragment$EditPrompt$ButtonHandler(ForumThreadItemFragment$EditPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onPositive(f dialog) {
        new ForumThreadItemFragment$EditPrompt$ButtonHandler$Submit(this, dialog).run();
    }
}
