package com.wellaren.fragment.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.wellaren.R;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Runs when the edit dialog is submitted; sends the trimmed new text as an edit of the post keyed
 * by the prompt's text.
 */
public class ForumThreadItemFragment$EditPrompt$ButtonHandler$Submit implements Runnable {
    public final ForumThreadItemFragment$EditPrompt$ButtonHandler owner;
    public final MaterialDialog val$dialog;

    public ForumThreadItemFragment$EditPrompt$ButtonHandler$Submit(ForumThreadItemFragment$EditPrompt$ButtonHandler handler, MaterialDialog dialog) {
        owner = handler;
        val$dialog = dialog;
    }

    @Override
    public void run() {
        ForumThreadItemFragment$EditPrompt prompt;
        EditText text = (EditText) val$dialog.findViewById(R.id.text);
        String s = text.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected, so a post is never edited to
        // blank.
        if (TextUtils.isEmpty(s)) {
            text.setError(owner.owner.fragment.getString(2131755561));
            return;
        }
        // Clears a previous error so the field does not keep the old warning after a valid entry.
        text.setError(null);
        prompt = owner.owner;
        ForumThreadItemFragment.EditTask task = prompt.fragment.new EditTask(prompt.text, s);
        task.execute(new Void[0]);
        val$dialog.dismiss();
    }
}
