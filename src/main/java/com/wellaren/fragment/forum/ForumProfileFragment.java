/*
 * Shows a forum member's profile. The name passed in the arguments appears at once. A background
 * load of the member then replaces it with the display name or user name and fills the summary
 * text. The module id and user id for the fetch are read from the arguments when the view is
 * created. A failed load keeps the passed name and shows a toast only when the server sent a
 * message.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import lib.core.data.forum.ForumUser;

/**
 * The profile page of ForumProfileTabFragment: the member's name and text, fetched from the forum
 * (arguments ARG_MODULE_ID, ARG_USER_NAME, ARG_USER_ID).
 */
public class ForumProfileFragment extends Fragment {
    private ApplicationContext appContext;
    private TextView nameView;
    private TextView summaryView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireContext().getApplicationContext();
        nameView = view.findViewById(R.id.name);
        summaryView = view.findViewById(R.id.detail_text);
        // Shown before the fetch so the page has a name right away; it stays if the load fails.
        nameView.setText(getArguments().getString("ARG_USER_NAME"));
        // The ids are read now and kept in the task, so the background work never reads the
        // arguments.
        new ProfileLoadTask(getArguments().getLong("ARG_MODULE_ID"), getArguments().getString("ARG_USER_ID")).execute();
    }

    private class ProfileLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumUser>> {
        private final long moduleId;
        private final String userId;

        ProfileLoadTask(long moduleId, String userId) {
            this.moduleId = moduleId;
            this.userId = userId;
        }

        @Override
        protected ForumApi.Result<ForumUser> doInBackground(Void... params) {
            return appContext.forumApi.getMember(moduleId, userId);
        }

        @Override
        protected void onPostExecute(ForumApi.Result<ForumUser> result) {
            // The fragment may have been detached while the member was fetched; its views are not
            // touched then.
            if (!isAdded())
                return;
            if (result.success && result.data != null) {
                ForumUser user = result.data;
                // A null or empty display name falls back to the user name.
                nameView.setText(user.displayName != null && user.displayName.length() > 0 ? user.displayName : user.userName);
                summaryView.setText(user.summary);
            } else if (result.message != null && result.message.length() > 0) {
                Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
