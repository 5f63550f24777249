package com.wellaren.fragment.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.wellaren.R;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Runs when the reply dialog is submitted; reads the typed text and starts a reply task for the
 * post this prompt was opened for.
 */
public class ForumThreadItemFragment$ReplyPrompt$ButtonHandler$Submit implements Runnable {
    public final ForumThreadItemFragment$ReplyPrompt$ButtonHandler owner;
    public final MaterialDialog val$dialog;

    public ForumThreadItemFragment$ReplyPrompt$ButtonHandler$Submit(ForumThreadItemFragment$ReplyPrompt$ButtonHandler handler, MaterialDialog dialog) {
        owner = handler;
        val$dialog = dialog;
    }

    @Override
    public void run() {
        ForumThreadItemFragment$ReplyPrompt prompt;
        EditText text = (EditText) val$dialog.findViewById(R.id.text);
        String s = text.getText().toString().trim();
        // Input is trimmed first, so whitespace-only text counts as empty and is rejected with an
        // error on the field.
        if (TextUtils.isEmpty(s)) {
            text.setError(owner.owner.fragment.getString(2131755561));
            return;
        }
        // Clears any earlier error before sending, so a corrected entry does not keep the old
        // message.
        text.setError(null);
        prompt = owner.owner;
        ForumThreadItemFragment.ReplyTask task = prompt.fragment.new ReplyTask(prompt.text, s);
        task.execute(new Void[0]);
        val$dialog.dismiss();
    }
}
