/*
 * Shows whether the user is signed in to one forum module, and lets them sign in, sign out or open
 * that module's forum settings. The module id comes from the arguments in onCreate. Each later
 * step looks the module up again through the application's forumApi instead of keeping it. A
 * sign-in activity returning RESULT_OK and a finished sign-out task both end in reopenModule,
 * which asks MainActivity to rebuild the module. showAccount only fills the status text and button
 * label from the current state when the view is made.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import app.core.model.forum.ForumModule;

/**
 * The account page of a Forum module (ARG_MODULE_ID): who is signed in, signing in and out, and
 * the module's forum settings. Signing in or out opens the module again, so its tabs follow.
 */
public class ForumAccountFragment extends Fragment {
    /**
     * Request code that lets onActivityResult match the result of the sign-in activity started by
     * the button.
     */
    private static final int SIGN_IN = 1;

    public ApplicationContext appContext;
    public long moduleId;
    public TextView statusView;
    public Button signButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to ApplicationContext to reach the shared forumApi,
        // which all the fragment's calls use.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ARG_MODULE_ID");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_account, container, false);
        statusView = view.findViewById(R.id.forum_account_status);
        signButton = view.findViewById(R.id.forum_account_sign);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in state is read again at click time rather than taken from the button
                // label, so the action follows the module's current state.
                if (appContext.forumApi.getForum(moduleId).isSignedIn()) {
                    new SignOutTask().execute();
                } else {
                    Intent intent = new Intent(getActivity(), ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Started from the fragment, not the activity, so the result comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(intent, SIGN_IN);
                }
            }
        });
        view.findViewById(R.id.forum_account_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForumSettingsActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(intent);
            }
        });
        // Runs only after statusView and signButton are found, since showAccount writes to both.
        showAccount();
        return view;
    }

    public void showAccount() {
        ForumModule forum = appContext.forumApi.getForum(moduleId);
        if (forum.isSignedIn()) {
            // A null display name falls back to the user name; an empty display name is shown as
            // it is.
            String name = forum.user.displayName != null ? forum.user.displayName : forum.user.userName;
            statusView.setText(getString(R.string.forum_signed_in_as, name));
            signButton.setText(R.string.forum_sign_out);
        } else {
            statusView.setText(R.string.forum_signed_out);
            signButton.setText(R.string.forum_sign_in);
        }
    }

    /** The module is opened again, so that its tabs follow the new account. */
    public void reopenModule() {
        // Only a MainActivity host can rebuild the module; under any other host the call does
        // nothing.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).updateModule(moduleId, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled sign-in, leaves the module as it
        // is.
        if (requestCode == SIGN_IN && resultCode == Activity.RESULT_OK)
            reopenModule();
    }

    public class SignOutTask extends BackgroundTask<Void, Void, ForumApi.Result<Void>> {
        @Override
        public ForumApi.Result<Void> doInBackground(Void... params) {
            // The result is not checked afterwards: onPostExecute reopens the module whether the
            // sign-out succeeded or not.
            return appContext.forumApi.signOut(moduleId);
        }

        @Override
        public void onPostExecute(ForumApi.Result<Void> result) {
            // The fragment may have been detached while the request ran, and then there is no
            // activity to reopen the module in.
            if (isAdded())
                reopenModule();
        }
    }
}
