package com.wellaren.fragment.forum;

import android.content.DialogInterface;
import android.widget.EditText;

import com.wellaren.R;

import common.app.data.forum.ForumPost;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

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
        MaterialDialog.Builder builder = new MaterialDialog.Builder(fragment.getActivity());
        builder.title(2131755219);
        builder.customView(2131493090, false);
        builder.positiveText(2131755631);
        builder.showListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            }
        });
        ForumThreadItemFragment$EditPrompt$ButtonHandler handler = new ForumThreadItemFragment$EditPrompt$ButtonHandler(this);
        builder.callback(handler);
        // Submit closes the dialog itself, so an empty text keeps it open with its error.
        builder.autoDismiss(false);
        builder.negativeText(R.string.cancel);
        builder.theme(Theme.DARK);
        // The dialog is built without showing it so the input field can be filled before it
        // appears.
        MaterialDialog dialog = builder.build();
        // Prefill the input with the current post text
        ((EditText) dialog.getCustomView().findViewById(com.wellaren.R.id.text)).setText(item.content);
        dialog.show();
    }
}
