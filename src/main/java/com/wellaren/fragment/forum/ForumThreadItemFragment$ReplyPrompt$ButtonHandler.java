package com.wellaren.fragment.forum;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The buttons of the reply dialog: Submit checks the text and sends it.
 */
public class ForumThreadItemFragment$ReplyPrompt$ButtonHandler extends MaterialDialog.ButtonCallback {
    public final ForumThreadItemFragment$ReplyPrompt owner;

    public ForumThreadItemFragment$ReplyPrompt$ButtonHandler(ForumThreadItemFragment$ReplyPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        new ForumThreadItemFragment$ReplyPrompt$ButtonHandler$Submit(this, dialog).run();
    }
}
