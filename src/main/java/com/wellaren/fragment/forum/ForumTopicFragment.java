/*
 * Shows a paged list of forum topics and opens the one tapped. onCreate reads the module, display
 * mode and user from the arguments, and onCreateView builds the list and starts the first page.
 * Scrolling to the last row calls loadNextPage, which runs one LoadTask at a time: fetch runs off
 * the UI thread and sets more, then onPostExecute appends the rows, moves pageIndex forward and
 * sets hasMore. The fields loadTask, pageIndex and hasMore keep the loads in order, and showState
 * turns them into the progress and empty views.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.ForumTopic;

import java.util.ArrayList;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import app.core.model.forum.DisplayMode;
import app.core.model.forum.ForumBoard;
import lib.app.forum.model.ForumTopicInfo;

/**
 * The topics of one list (ARG_DISPLAY_MODE; ARG_USER_ID names the member for Participated,
 * StartedBy and RepliedBy), loaded a page at a time as the list is scrolled to its end. A tap opens
 * the topic in ForumThreadFragment.
 */
public class ForumTopicFragment extends Fragment {
    /**
     * Topics asked for in each request; fetch takes a page of exactly this many as a sign that
     * another page may follow.
     */
    public static final int PAGE_SIZE = 20;

    public ApplicationContext appContext;
    public long moduleId;
    public DisplayMode displayMode;
    public String userId;

    /** The rows shown: topics (ForumBrowseFragment also shows forums). */
    public final ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Index of the last page loaded; -1 means none yet, so the first load asks for page 0.
     */
    public int pageIndex = -1;
    /**
     * Turns false once a page comes back short or fails; loadNextPage then does nothing until
     * reload.
     */
    public boolean hasMore = true;
    /** Set by fetch: a full page came back, so another may follow. */
    public volatile boolean more;
    /**
     * The load in progress, or null; only one page is fetched at a time, and onPostExecute drops
     * the result of a task that is no longer this one.
     */
    public LoadTask loadTask;

    public ListView listView;
    public TextView emptyView;
    public View progressView;
    public ArrayAdapter<Object> adapter;

    /** Opens the topic in the content frame, at the page last read. */
    public static void openTopic(Fragment from, long moduleId, ForumTopicInfo topic) {
        ApplicationContext appContext = (ApplicationContext) from.getActivity().getApplicationContext();
        appContext.forumSession.currentTopic = topic;
        ForumTopic saved = appContext.databaseManager.findForumTopic(moduleId, topic.topicId);
        Bundle args = new Bundle();
        // Uses the saved last page, or 0 when there is no stored row for the topic or it has no
        // page; a saved page of 3 opens the thread at 3.
        args.putInt("ARG_POSITION", saved != null && saved.getLastPageIndex() != null ? saved.getLastPageIndex().intValue() : 0);
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_FORUM_ID", topic.forumId);
        args.putString("ARG_TOPIC_ID", topic.topicId);
        Fragment fragment = new ForumThreadFragment();
        fragment.setArguments(args);
        // Hides both bars only when the host is MainActivity.
        if (from.getActivity() instanceof MainActivity)
            ((MainActivity) from.getActivity()).setTabBarVisibility(View.GONE, View.GONE);
        // The replace goes on the back stack, so Back returns to this list.
        from.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment, "ContentFrameFragment")
                .addToBackStack("ContentFrameFragment").commit();
    }

    public void readArguments(Bundle args) {
        moduleId = args.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
        userId = args.getString("ARG_USER_ID");
    }

    /** One page of rows from the server; runs off the UI thread. */
    public ForumApi.Result<? extends List<?>> fetch(int page) {
        ForumApi.Result<List<ForumTopicInfo>> result = appContext.forumApi.getTopics(moduleId, displayMode, userId, page, PAGE_SIZE);
        // With PAGE_SIZE 20, a page of 20 rows sets more to true, while 13 rows or null data set
        // it to false; a last page of exactly 20 costs one more request, which comes back empty.
        more = result.data != null && result.data.size() == PAGE_SIZE;
        return result;
    }

    public void onItemClick(Object item) {
        // Every row this class loads is a ForumTopicInfo, and the cast relies on that.
        openTopic(this, moduleId, (ForumTopicInfo) item);
    }

    /** Starts the list again from its first page. */
    public void reload() {
        items.clear();
        // The adapter is notified right after the clear, so the list shows empty while the first
        // page loads.
        adapter.notifyDataSetChanged();
        pageIndex = -1;
        hasMore = true;
        // Dropping the task lets loadNextPage start at once; when the old task finishes it no
        // longer matches loadTask and its rows are discarded.
        loadTask = null;
        loadNextPage();
    }

    public void loadNextPage() {
        // Guards against overlapping loads from repeated scroll callbacks and against asking for
        // pages past the end.
        if (loadTask != null || !hasMore)
            return;
        loadTask = new LoadTask(pageIndex + 1);
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context cast to the app's own type, which holds forumApi, forumSession
        // and databaseManager.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        readArguments(getArguments());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_list, container, false);
        listView = view.findViewById(R.id.forum_list);
        emptyView = view.findViewById(R.id.forum_empty);
        progressView = view.findViewById(R.id.forum_progress);
        adapter = new ArrayAdapter<Object>(getActivity(), R.layout.forum_list_row, items) {
            @NonNull
            @Override
            public View getView(int position, View row, @NonNull ViewGroup parent) {
                // Inflates a row only when the list has none to recycle.
                if (row == null)
                    row = LayoutInflater.from(getContext()).inflate(R.layout.forum_list_row, parent, false);
                TextView title = row.findViewById(R.id.forum_row_title);
                TextView detail = row.findViewById(R.id.forum_row_detail);
                Object item = getItem(position);
                // Forum rows are drawn too, since items holds plain Objects.
                if (item instanceof ForumBoard) {
                    ForumBoard forum = (ForumBoard) item;
                    title.setText(forum.name);
                    detail.setText(getString(R.string.forum_topic_count, forum.topicCount));
                } else {
                    ForumTopicInfo topic = (ForumTopicInfo) item;
                    title.setText(topic.title);
                    detail.setText(getString(R.string.forum_topic_detail, topic.authorName, topic.replyCount));
                }
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter is built over this same items list, so list positions index it
                // directly.
                ForumTopicFragment.this.onItemClick(items.get(position));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int state) {
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Fires while the last row is visible; onScroll comes often, and loadNextPage's
                // guard keeps it to one request. total > 0 keeps an empty list from loading here,
                // since onCreateView starts the first page itself.
                if (total > 0 && first + visible >= total)
                    loadNextPage();
            }
        });
        // Only when nothing has loaded yet, so when the view is built again the rows already
        // fetched are kept.
        if (pageIndex < 0)
            loadNextPage();
        showState();
        return view;
    }

    public void showState() {
        // The views exist only after onCreateView; a load that finishes before then only updates
        // the fields.
        if (listView == null)
            return;
        progressView.setVisibility(loadTask != null ? View.VISIBLE : View.GONE);
        // The empty text appears only once no load is running, so it does not show while the first
        // page is loading.
        emptyView.setVisibility(loadTask == null && items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public class LoadTask extends BackgroundTask<Void, Void, ForumApi.Result<? extends List<?>>> {
        public final int page;

        public LoadTask(int page) {
            this.page = page;
        }

        @Override
        public ForumApi.Result<? extends List<?>> doInBackground(Void... params) {
            return fetch(page);
        }

        @Override
        public void onPostExecute(ForumApi.Result<? extends List<?>> result) {
            // A reload started since: this page belongs to the list before it.
            if (loadTask != this)
                return;
            loadTask = null;
            // A failed page also stops further loads until reload.
            hasMore = result.success && more;
            if (result.success) {
                // pageIndex moves forward only on success.
                pageIndex = page;
                if (result.data != null)
                    items.addAll(result.data);
                adapter.notifyDataSetChanged();
            } else if (isAdded()) {
                // Uses the server's message when it is non-empty, otherwise the generic connection
                // error.
                String message = result.message != null && result.message.length() > 0 ? result.message : getString(R.string.connection_error);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            showState();
        }
    }
}
