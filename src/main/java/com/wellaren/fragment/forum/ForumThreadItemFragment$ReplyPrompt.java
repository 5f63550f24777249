package com.wellaren.fragment.forum;

import com.wellaren.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Shows the reply dialog for one post, identified by the stored text key.
 */
public class ForumThreadItemFragment$ReplyPrompt implements Runnable {
    public final ForumThreadItemFragment fragment;
    public final String text;

    public ForumThreadItemFragment$ReplyPrompt(ForumThreadItemFragment fragment, String s) {
        this.fragment = fragment;
        text = s;
    }

    @Override
    public void run() {
        // Nothing to reply to
        if (ForumThreadItemFragment.findPost(fragment, text) == null) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(fragment.getActivity());
        builder.title(2131755559);
        builder.customView(2131493112, false);
        builder.positiveText(2131755631);
        ForumThreadItemFragment$ReplyPrompt$ButtonHandler handler = new ForumThreadItemFragment$ReplyPrompt$ButtonHandler(this);
        builder.callback(handler);
        // Submit closes the dialog itself, so an empty text keeps it open with its error.
        builder.autoDismiss(false);
        builder.negativeText(R.string.cancel);
        builder.theme(Theme.DARK);
        // The dialog is built and shown in one call here; nothing is prefilled, unlike the edit
        // prompt.
        builder.show();
    }
}
