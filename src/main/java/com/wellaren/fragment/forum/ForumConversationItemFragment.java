/*
 * Shows one page of a forum conversation's posts as a list, fetching them in the background as
 * soon as its view exists. The pager that owns it must call the four setters before the page is
 * shown. They fill the page index, page size, module and conversation that PostLoadTask hands to
 * forumApi. The task shows a progress bar and fetches. It then either fills the list through
 * PostAdapter or shows the empty view with a toast carrying the server's message or a generic
 * error.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import common.app.data.forum.ForumPost;
import core.app.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One page of a conversation in ForumConversationFragment's pager: the posts
 * pageIndex * pageSize .. + pageSize, oldest first, loaded when the page's view is made.
 */
public class ForumConversationItemFragment extends Fragment {
    private int pageSize;
    private int pageIndex;
    /**
     * Boxed, so it stays null until setModuleId is called.
     */
    private Long moduleId;
    private String conversationId;

    private ListView listView;
    private TextView emptyView;
    private View progressBar;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_message_box_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.listView);
        emptyView = view.findViewById(R.id.emptyView);
        progressBar = view.findViewById(R.id.loadingProgressBar);
        // Started here rather than in onCreateView so the three views the task touches are already
        // found. A new load runs each time the page's view is made again.
        new PostLoadTask((ApplicationContext) requireContext().getApplicationContext()).execute();
    }

    private class PostLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<List<ForumPost>>> {
        private final ApplicationContext appContext;

        PostLoadTask(ApplicationContext appContext) {
            this.appContext = appContext;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ForumApi.Result<List<ForumPost>> doInBackground(Void... params) {
            // pageIndex and pageSize are passed on as they are; which posts they select is decided
            // by getConversationPosts.
            return appContext.forumApi.getConversationPosts(moduleId, conversationId, pageIndex, pageSize);
        }

        @Override
        protected void onPostExecute(ForumApi.Result<List<ForumPost>> result) {
            // If the page was left while the fetch ran, the fragment is no longer added and its
            // views are not touched.
            if (!isAdded())
                return;
            progressBar.setVisibility(View.GONE);
            if (result.success && result.data != null) {
                listView.setAdapter(new PostAdapter(result.data));
                // A successful but empty result still sets an empty adapter and shows the empty
                // view, with no toast.
                emptyView.setVisibility(result.data.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                // A null or empty server message falls back to the generic error_msg string.
                String message = result.message != null && result.message.length() > 0 ? result.message : getString(R.string.error_msg);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class PostAdapter extends ArrayAdapter<ForumPost> {
        PostAdapter(List<ForumPost> posts) {
            super(requireContext(), R.layout.forum_conversation_post, posts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row handed back by the ListView is reused; a new one is inflated only when there
            // is none.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.forum_conversation_post, parent, false);
            ForumPost post = getItem(position);
            ((TextView) row.findViewById(R.id.name)).setText(post.authorName);
            // Starts empty so that a post without a date also clears the text of a reused row.
            String date = "";
            // A post from today shows only its time, and an older one only its date, both in the
            // device's default time zone.
            if (post.date != null)
                date = DateUtils.isSameDay(post.date, new Date()) ? DateUtils.formatTime(getContext(), post.date, TimeZone.getDefault())
                        : DateUtils.formatDate(getContext(), post.date, TimeZone.getDefault());
            ((TextView) row.findViewById(R.id.time)).setText(date);
            ((TextView) row.findViewById(R.id.message)).setText(post.content);
            return row;
        }
    }
}
