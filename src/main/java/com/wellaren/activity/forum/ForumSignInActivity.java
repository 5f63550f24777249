/*
 * Signs a member in through the forum API. The submit click hides any old error, disables the
 * button and runs SignInTask with the trimmed user name and the raw password. Its background step
 * calls signIn, and the result either finishes with RESULT_OK or shows the refusal under the
 * fields.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import lib.core.data.forum.ForumUser;

/**
 * Signs in to the forum of the module ARG_MODULE_ID with a user name and password. It finishes
 * with RESULT_OK once signed in; a refusal is shown under the fields.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private long moduleId;
    private EditText userName;
    private EditText password;
    private TextView error;
    private View submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_sign_in);
        appContext = (ApplicationContext) getApplication();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userName = findViewById(R.id.forum_user_name);
        password = findViewById(R.id.forum_password);
        error = findViewById(R.id.forum_error);
        submit = findViewById(R.id.forum_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error.setVisibility(View.GONE);
                submit.setEnabled(false);
                // Only the user name is trimmed; the password is sent exactly as typed, spaces
                // included.
                new SignInTask(userName.getText().toString().trim(), password.getText().toString()).execute();
            }
        });
    }

    private class SignInTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumUser>> {
        private final String user;
        private final String pass;

        SignInTask(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        @Override
        protected ForumApi.Result<ForumUser> doInBackground(Void... params) {
            return appContext.forumApi.signIn(moduleId, user, pass);
        }

        @Override
        protected void onPostExecute(ForumApi.Result<ForumUser> result) {
            // If the screen is already closing when the answer arrives, nothing is updated.
            if (isFinishing())
                return;
            // Re-enabled before the branch so a refused attempt can be retried; on success the
            // screen finishes anyway.
            submit.setEnabled(true);
            if (result.success) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A null or empty message falls back to connection_error, so the error line is
                // never blank.
                error.setText(result.message != null && result.message.length() > 0 ? result.message : getString(R.string.connection_error));
                error.setVisibility(View.VISIBLE);
            }
        }
    }
}
