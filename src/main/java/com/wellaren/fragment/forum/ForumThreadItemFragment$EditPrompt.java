package com.wellaren.fragment.forum;

import android.content.DialogInterface;
import android.widget.EditText;

import com.wellaren.R;

import common.app.data.forum.ForumPost;
import g.a.a.f;
import g.a.a.p_2;

/**
 * Shows the edit dialog for a post, with the input prefilled from the post's current content.
 */
public class ForumThreadItemFragment$EditPrompt implements Runnable {
    public final ForumThreadItemFragment fragment;
    public final ForumPost item;
    public final String text;

    public ForumThreadItemFragment$EditPrompt(ForumThreadItemFragment fragment, String s, ForumPost post) {
        this.fragment = fragment;
        text = s;
        item = post;
    }

    @Override
    public void run() {
        f.d_2 builder = new f.d_2(fragment.getActivity());
        builder.q(2131755219);
        builder.d(2131493090, false);
        builder.l(2131755631);
        builder.o(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            }
        });
        ForumThreadItemFragment$EditPrompt$ButtonHandler handler = new ForumThreadItemFragment$EditPrompt$ButtonHandler(this);
        builder.b(handler);
        // Submit closes the dialog itself, so an empty text keeps it open with its error.
        builder.c(false);
        builder.j(R.string.cancel);
        builder.p(p_2.DARK);
        // The dialog is built without showing it so the input field can be filled before it
        // appears.
        f dialog = builder.a();
        // Prefill the input with the current post text
        ((EditText) dialog.h().findViewById(com.wellaren.R.id.text)).setText(item.content);
        dialog.show();
    }
}
