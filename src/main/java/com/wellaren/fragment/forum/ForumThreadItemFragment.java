/*
 * Shows one page of a topic's posts and lets the user answer or edit them. The parent pager sets
 * the page, size, module, forum and topic through the setters before the view is made.
 * onCreateView builds an adapter over the posts list and starts LoadTask, which replaces that
 * list's contents. A row's buttons start ReplyPrompt or EditPrompt. Their dialogs' Submit handlers
 * check the text and run ReplyTask or EditTask. An edit changes the matching post in place, while
 * a sent reply asks the parent ForumThreadFragment to count and load its pages again. Every lookup
 * by post key goes through findPost over the loaded posts.
 */
package com.wellaren.fragment.forum;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import common.app.data.forum.ForumPost;

/**
 * One page of a topic's posts in ForumThreadFragment's pager. A signed-in member can answer a post
 * (ReplyPrompt) and edit the posts the forum lets them edit (EditPrompt).
 */
public class ForumThreadItemFragment extends Fragment {
    public ApplicationContext appContext;
    public int pageSize;
    public int pageIndex;
    public Long moduleId;
    public String forumId;
    public String topicId;

    /**
     * The adapter is built over this same list, so the tasks change it in place and then call
     * notifyDataSetChanged rather than making a new adapter.
     */
    public final List<ForumPost> posts = new ArrayList<ForumPost>();
    public ArrayAdapter<ForumPost> adapter;
    public TextView emptyView;
    public View progressView;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    /** The post of this page with the key (its id), or null. */
    public static ForumPost findPost(ForumThreadItemFragment fragment, String postKey) {
        // A linear scan of the loaded page. Posts with a null id are skipped, the first match wins
        // if ids repeat, and a null key finds nothing.
        for (ForumPost post : fragment.posts) {
            if (post.postId != null && post.postId.equals(postKey))
                return post;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_list, container, false);
        emptyView = view.findViewById(R.id.forum_empty);
        progressView = view.findViewById(R.id.forum_progress);
        adapter = new ArrayAdapter<ForumPost>(getActivity(), R.layout.forum_post_row, posts) {
            @NonNull
            @Override
            public View getView(int position, View row, @NonNull ViewGroup parent) {
                if (row == null)
                    row = LayoutInflater.from(getContext()).inflate(R.layout.forum_post_row, parent, false);
                final ForumPost post = getItem(position);
                // For author Ann with a date, the label becomes "Ann", then " · ", then the
                // platform's relative time span for the date; with no date it is just "Ann".
                String author = post.authorName != null ? post.authorName : "";
                if (post.date != null)
                    author += " · " + DateUtils.getRelativeTimeSpanString(post.date.getTime());
                ((TextView) row.findViewById(R.id.forum_post_author)).setText(author);
                ((TextView) row.findViewById(R.id.forum_post_content)).setText(post.content);
                View reply = row.findViewById(R.id.forum_post_reply);
                // Whether Reply shows is read from the module's sign-in state each time a row is
                // drawn, so a change appears once the list is redrawn.
                reply.setVisibility(appContext.forumApi.getForum(moduleId).isSignedIn() ? View.VISIBLE : View.GONE);
                reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The post's id is the key that ReplyPrompt and ReplyTask look up again in
                        // the loaded posts.
                        new ReplyPrompt(ForumThreadItemFragment.this, post.postId).run();
                    }
                });
                View edit = row.findViewById(R.id.forum_post_edit);
                // Edit shows only for posts whose loaded data has canEdit set.
                edit.setVisibility(post.canEdit ? View.VISIBLE : View.GONE);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new EditPrompt(ForumThreadItemFragment.this, post.postId, post).run();
                    }
                });
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.forum_list)).setAdapter(adapter);
        // The spinner is shown before the load starts; LoadTask hides it when the result arrives.
        progressView.setVisibility(View.VISIBLE);
        new LoadTask().execute();
        return view;
    }

    public class LoadTask extends BackgroundTask<Void, Void, ForumApi.Result<List<ForumPost>>> {
        @Override
        public ForumApi.Result<List<ForumPost>> doInBackground(Void... params) {
            return appContext.forumApi.getPosts(moduleId, topicId, pageIndex, pageSize);
        }

        @Override
        public void onPostExecute(ForumApi.Result<List<ForumPost>> result) {
            // The fragment may have been detached while the page loaded; its views are not touched
            // then.
            if (!isAdded())
                return;
            progressView.setVisibility(View.GONE);
            // The list is cleared before it is filled, so a failed load shows the empty view and a
            // toast instead of older posts.
            posts.clear();
            if (result.success && result.data != null)
                posts.addAll(result.data);
            else
                toast(result.message);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Saves the new text of one of this page's posts. */
    public class EditTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumPost>> {
        public final String postKey;
        public final String newContent;

        public EditTask(String postKey, String newContent) {
            this.postKey = postKey;
            this.newContent = newContent;
        }

        @Override
        public ForumApi.Result<ForumPost> doInBackground(Void... params) {
            return appContext.forumApi.editPost(moduleId, postKey, newContent);
        }

        @Override
        public void onPostExecute(ForumApi.Result<ForumPost> result) {
            if (!isAdded())
                return;
            if (result.success) {
                // The post is looked up again by key after the request, since the list may have
                // been reloaded meanwhile; if it is gone, only the toast shows.
                ForumPost post = findPost(ForumThreadItemFragment.this, postKey);
                if (post != null)
                    post.content = result.data != null ? result.data.content : newContent;
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.forum_post_saved, Toast.LENGTH_SHORT).show();
            } else {
                toast(result.message);
            }
        }
    }

    /** Answers one of this page's posts in the topic, naming its author, with the forum's signature. */
    public class ReplyTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumPost>> {
        public final String postKey;
        public final String content;

        public ReplyTask(String postKey, String text) {
            this.postKey = postKey;
            // The lookup and the text below are built in the constructor, which runs when Submit
            // creates the task, before anything goes to the server.
            ForumPost post = findPost(ForumThreadItemFragment.this, postKey);
            // For a post by Ann and the text "Thanks", the answer becomes "@Ann Thanks"; a post
            // not found, or one with no author, gives the text alone.
            String answer = post != null && post.authorName != null ? "@" + post.authorName + " " + text : text;
            content = ForumSettingsFragment.addSignature(getActivity(), moduleId, answer);
        }

        @Override
        public ForumApi.Result<ForumPost> doInBackground(Void... params) {
            // The reply is posted to the topic as a whole; postKey only served to build the @name
            // prefix.
            return appContext.forumApi.replyPost(moduleId, topicId, content);
        }

        @Override
        public void onPostExecute(ForumApi.Result<ForumPost> result) {
            if (!isAdded())
                return;
            if (result.success) {
                Toast.makeText(getActivity(), R.string.forum_reply_sent, Toast.LENGTH_SHORT).show();
                // The topic has grown: its pages are counted and loaded again.
                if (getParentFragment() instanceof ForumThreadFragment)
                    ((ForumThreadFragment) getParentFragment()).refreshPages();
            } else {
                toast(result.message);
            }
        }
    }

    public void toast(String message) {
        // A null or empty message falls back to the connection_error string.
        Toast.makeText(getActivity(), message != null && message.length() > 0 ? message : getString(R.string.connection_error), Toast.LENGTH_LONG).show();
    }

    public static class EditPrompt implements Runnable {
        public final ForumThreadItemFragment fragment;
        public final ForumPost item;
        public final String postKey;

        /**
         * The post is kept to prefill the input with its current text; postKey is the key the edit
         * is sent under.
         */
        public EditPrompt(ForumThreadItemFragment fragment, String postKey, ForumPost post) {
            this.fragment = fragment;
            this.postKey = postKey;
            item = post;
        }

        @Override
        public void run() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(fragment.getActivity());
            builder.title(R.string.edit_post);
            builder.customView(R.layout.forum_post_edit_dialog, false);
            builder.positiveText(R.string.submit);
            builder.showListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                }
            });
            // The handler keeps this prompt, so Submit can reach the fragment and the post key.
            ButtonHandler handler = new ButtonHandler(this);
            builder.callback(handler);
            // Submit closes the dialog itself, so an empty text keeps it open with its error.
            builder.autoDismiss(false);
            builder.negativeText(R.string.cancel);
            builder.theme(Theme.DARK);
            // Built instead of shown directly, so the custom view exists and its input can be
            // filled before the dialog appears.
            MaterialDialog dialog = builder.build();
            // Prefill the input with the current post text
            ((EditText) dialog.getCustomView().findViewById(R.id.text)).setText(item.content);
            dialog.show();
        }

        /**
         * The buttons of the edit dialog: Submit checks the text and sends it.
         */
        public static class ButtonHandler extends MaterialDialog.ButtonCallback {
            public final EditPrompt owner;

            public ButtonHandler(EditPrompt owner) {
                this.owner = owner;
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                // Only the positive button has handling here; the check and the send live in
                // Submit.
                new Submit(this, dialog).run();
            }

            /**
             * Runs when the edit dialog is submitted; sends the trimmed new text as an edit of the post keyed
             * by the prompt's postKey.
             */
            public static class Submit implements Runnable {
                public final ButtonHandler owner;
                public final MaterialDialog dialog;

                public Submit(ButtonHandler handler, MaterialDialog dialog) {
                    owner = handler;
                    this.dialog = dialog;
                }

                @Override
                public void run() {
                    EditPrompt prompt;
                    EditText text = (EditText) dialog.findViewById(R.id.text);
                    // The text is trimmed first, so input of only spaces counts as empty; the
                    // error is set and the dialog stays open.
                    String content = text.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        text.setError(owner.owner.fragment.getString(R.string.required_field));
                        return;
                    }
                    // Clears an error left by an earlier empty submit.
                    text.setError(null);
                    prompt = owner.owner;
                    // Made through the fragment instance, so the task works on that page's posts
                    // and adapter.
                    ForumThreadItemFragment.EditTask task = prompt.fragment.new EditTask(prompt.postKey, content);
                    task.execute();
                    // The dialog closes once the task has started; the outcome arrives later as a
                    // toast.
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Shows the reply dialog for one post, identified by its key.
     */
    public static class ReplyPrompt implements Runnable {
        public final ForumThreadItemFragment fragment;
        public final String postKey;

        public ReplyPrompt(ForumThreadItemFragment fragment, String postKey) {
            this.fragment = fragment;
            this.postKey = postKey;
        }

        @Override
        public void run() {
            // Nothing to reply to
            if (ForumThreadItemFragment.findPost(fragment, postKey) == null) {
                return;
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(fragment.getActivity());
            builder.title(R.string.reply_to_post);
            builder.customView(R.layout.forum_write_reply_dialog, false);
            builder.positiveText(R.string.submit);
            ButtonHandler handler = new ButtonHandler(this);
            builder.callback(handler);
            // Submit closes the dialog itself, so an empty text keeps it open with its error.
            builder.autoDismiss(false);
            builder.negativeText(R.string.cancel);
            builder.theme(Theme.DARK);
            // Built and shown in one step, since the reply input starts empty.
            builder.show();
        }

        /**
         * The buttons of the reply dialog: Submit checks the text and sends it.
         */
        public static class ButtonHandler extends MaterialDialog.ButtonCallback {
            public final ReplyPrompt owner;

            public ButtonHandler(ReplyPrompt owner) {
                this.owner = owner;
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                new Submit(this, dialog).run();
            }

            public static class Submit implements Runnable {
                public final ButtonHandler owner;
                public final MaterialDialog dialog;

                public Submit(ButtonHandler handler, MaterialDialog dialog) {
                    owner = handler;
                    this.dialog = dialog;
                }

                @Override
                public void run() {
                    ReplyPrompt prompt;
                    EditText text = (EditText) dialog.findViewById(R.id.text);
                    // The same trim and empty check as in the edit dialog: text of only spaces
                    // keeps the dialog open with its error.
                    String content = text.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        text.setError(owner.owner.fragment.getString(R.string.required_field));
                        return;
                    }
                    text.setError(null);
                    prompt = owner.owner;
                    // ReplyTask's constructor builds the final text here, with the @name prefix
                    // and the forum signature, before execute sends it.
                    ForumThreadItemFragment.ReplyTask task = prompt.fragment.new ReplyTask(prompt.postKey, content);
                    task.execute();
                    dialog.dismiss();
                }
            }
        }
    }
}
