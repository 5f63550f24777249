/*
 * Posts a reply to one topic through the forum API. The send click trims the text, marks the field
 * when it is empty, appends the module's signature and runs ReplyTask, whose background step calls
 * replyPost. The result either finishes the screen or shows an error line while the button becomes
 * usable again.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumSettingsFragment;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import common.app.data.forum.ForumPost;

/**
 * Writes a reply to the topic ARG_TOPIC_ID of the module ARG_MODULE_ID, with the module's
 * signature. It finishes with RESULT_FIRST_USER once the post is made.
 */
public class ForumReplyPostActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private long moduleId;
    private String topicId;
    private EditText text;
    private TextView error;
    private View submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_reply);
        appContext = (ApplicationContext) getApplication();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        topicId = getIntent().getStringExtra("ARG_TOPIC_ID");
        text = findViewById(R.id.text);
        error = findViewById(R.id.forum_error);
        submit = findViewById(R.id.forum_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = text.getText().toString().trim();
                // An error from a previous attempt is hidden before the new one starts.
                error.setVisibility(View.GONE);
                // Checked before the signature is added, so a reply of only spaces is refused even
                // though the signature would make it non-empty.
                if (TextUtils.isEmpty(content)) {
                    text.setError(getString(R.string.required_field));
                    return;
                }
                submit.setEnabled(false);
                new ReplyTask(ForumSettingsFragment.addSignature(ForumReplyPostActivity.this, moduleId, content)).execute();
            }
        });
    }

    private class ReplyTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumPost>> {
        private final String content;

        ReplyTask(String content) {
            this.content = content;
        }

        @Override
        protected ForumApi.Result<ForumPost> doInBackground(Void... params) {
            return appContext.forumApi.replyPost(moduleId, topicId, content);
        }

        @Override
        protected void onPostExecute(ForumApi.Result<ForumPost> result) {
            // The user may have left while the request ran; the views of a closing screen are then
            // left alone.
            if (isFinishing())
                return;
            submit.setEnabled(true);
            if (result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                // A failure with a null or empty message falls back to the generic connection
                // error, so the line never shows blank.
                error.setText(result.message != null && result.message.length() > 0 ? result.message : getString(R.string.connection_error));
                error.setVisibility(View.VISIBLE);
            }
        }
    }
}
