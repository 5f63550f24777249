/*
 * Composes a private message and hands it to the forum API from a background task. A tap on send
 * disables the button and builds a SendTask, which copies the three fields on the main thread. Its
 * background step calls send, and the result either closes the screen or re-enables the button and
 * shows the forum's message. Subclasses change only where the message goes, by overriding send.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;

/**
 * Writes a private message (extra ARG_MODULE_ID): recipients as member names separated by commas,
 * a title and the text. When the forum takes it the screen closes with RESULT_FIRST_USER; when it
 * refuses, its message is shown and the text stays.
 */
public class ForumNewMessageActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    protected EditText toText;
    protected EditText titleText;
    protected EditText contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module 0, which is passed on to the API as is.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        toText = findViewById(R.id.compose_to);
        titleText = findViewById(R.id.compose_title);
        contentText = findViewById(R.id.compose_text);
        findViewById(R.id.compose_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Disabled before the task starts, so a second tap cannot send the same message
                // twice while one is in flight; it is enabled again only on failure.
                button.setEnabled(false);
                new SendTask(button).execute();
            }
        });
    }

    /** Sends what was written; called off the main thread. */
    protected ForumApi.Result<?> send(List<String> to, String title, String text) {
        return appContext.forumApi.sendMessage(moduleId, to, title, text);
    }

    private class SendTask extends BackgroundTask<Void, Void, ForumApi.Result<?>> {
        private final View button;
        private final List<String> to = new ArrayList<String>();
        /**
         * Field initializers run during construction on the main thread, so the task works on
         * copies of the text and never reads the views from the background.
         */
        private final String title = titleText.getText().toString();
        private final String text = contentText.getText().toString();

        SendTask(View button) {
            this.button = button;
            // Example: " alice, ,bob" splits into three pieces, and the blank one is dropped,
            // giving [alice, bob]; an empty field yields no recipients at all.
            for (String name : toText.getText().toString().split(",")) {
                if (name.trim().length() > 0)
                    to.add(name.trim());
            }
        }

        @Override
        protected ForumApi.Result<?> doInBackground(Void... params) {
            return send(to, title, text);
        }

        @Override
        protected void onPostExecute(ForumApi.Result<?> result) {
            if (result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                button.setEnabled(true);
                Toast.makeText(ForumNewMessageActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
