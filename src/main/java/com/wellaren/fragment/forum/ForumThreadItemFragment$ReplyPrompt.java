package com.wellaren.fragment.forum;

import com.wellaren.R;

import g.a.a.f;
import g.a.a.p_2;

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
        f.d_2 builder = new f.d_2(fragment.getActivity());
        builder.q(2131755559);
        builder.d(2131493112, false);
        builder.l(2131755631);
        ForumThreadItemFragment$ReplyPrompt$ButtonHandler handler = new ForumThreadItemFragment$ReplyPrompt$ButtonHandler(this);
        builder.b(handler);
        // Submit closes the dialog itself, so an empty text keeps it open with its error.
        builder.c(false);
        builder.j(R.string.cancel);
        builder.p(p_2.DARK);
        // The dialog is built and shown in one call here; nothing is prefilled, unlike the edit
        // prompt.
        builder.n();
    }
}
