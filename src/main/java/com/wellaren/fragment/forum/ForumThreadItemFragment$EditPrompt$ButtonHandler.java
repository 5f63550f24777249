package com.wellaren.fragment.forum;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The buttons of the edit dialog: Submit checks the text and sends it.
 */
public class ForumThreadItemFragment$EditPrompt$ButtonHandler extends MaterialDialog.ButtonCallback {
    public final ForumThreadItemFragment$EditPrompt owner;

    public ForumThreadItemFragment$EditPrompt$ButtonHandler(ForumThreadItemFragment$EditPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        new ForumThreadItemFragment$EditPrompt$ButtonHandler$Submit(this, dialog).run();
    }
}
