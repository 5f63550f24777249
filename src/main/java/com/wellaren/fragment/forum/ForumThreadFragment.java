/*
 * Displays one forum topic as a pager of reply pages, with one child fragment per page, and offers
 * the moderation, favorite, reply and page-jump actions for that topic. onCreate reads the module,
 * forum and topic ids from the arguments and takes the shared topic object from the session. The
 * page count comes from the topic's reply count and the page size preference, and onViewCreated
 * then builds the adapter, indicator, action bar icons and ad banner. Menu items open dialogs or
 * start background tasks; most of these show the progress bar, call the forum API off the main
 * thread, then update the shared topic and report by toast. The selected page is tracked on every
 * page change and written to the database in onDestroy.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.ForumTopic;
import com.wellaren.fragment.DepthPageTransformer;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import lib.app.callback.AdRefreshCallback;
import lib.app.config.type.ScreenType;
import app.core.model.forum.ForumModule;
import lib.app.forum.model.ForumTopicInfo;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import lib.app.manager.AdBanner;
import app.core.helper.ForumApi;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives page changes through the pager indicator, which is registered in onViewCreated, and
 * handles share target selection.
 */
public class ForumThreadFragment extends Fragment implements ViewPager.OnPageChangeListener,
        ShareActionProvider.OnShareTargetSelectedListener {
    // region Static Fields
    private static final String ARG_POSITION = "ARG_POSITION";
    /**
     * Request code for the reply screen; onActivityResult reacts only to results that carry this
     * code.
     */
    private static final int REPLY_REQUEST = 6;
    // endregion

    // region Fields
    public ApplicationContext appContext;
    /**
     * Selects the forum module for every forumApi call and database lookup; read from
     * ARG_MODULE_ID in onCreate.
     */
    public Long moduleId;
    public ForumModule forum;

    public String forumId;
    public String topicId;
    /**
     * The same object as appContext.forumSession.currentTopic at onCreate time, so flags set
     * through either reference are seen by the menu and dialogs; when it is null, pageCount stays
     * 0.
     */
    public ForumTopicInfo currentTopic;

    public RtlViewPager viewPager;
    public UnderlinePageIndicator pageIndicator;
    /**
     * Last page the user selected; trackPage updates it, and onDestroy stores it in the topic's
     * database record.
     */
    public int pageIndex;
    /**
     * Number of pager pages, computed as replyCount / pageSize + 1; it is recomputed after a
     * reload, a posted reply or the refresh action.
     */
    public int pageCount;
    /**
     * Replaced in onCreate by the page size preference, so 10 only holds before that point.
     */
    public int pageSize = 10;

    public TextView emptyView;
    public ViewGroup adContainer;
    public AdBanner adBanner;
    /**
     * Created once in onViewCreated and reused; it stays null when the topic has no pages or is
     * deleted, which makes the reload, reply and refresh paths skip their pager updates.
     */
    public TopicPagerAdapter pagerAdapter;
    // endregion

    // region Actions
    public void moveToFirstPage() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        }
    }

    public void moveToLastPage() {
        if (viewPager.getCurrentItem() != pageCount - 1) {
            viewPager.setCurrentItem(pageCount - 1);
        }
    }

    /**
     * The move methods keep the pager inside 0 to pageCount - 1; with pageCount 3, moving to the
     * next page from index 2 does nothing.
     */
    public void moveToNextPage() {
        if (viewPager.getCurrentItem() != pageCount - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    public void moveToPreviousPage() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }
    // endregion

    // region Private Methods

    public final void hideProgress() {
        try {
            // getView returns null once the view is destroyed, which can happen while a task is
            // still running; the check skips that case.
            if (getView() != null) {
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showActionsDialog() {
        // Two parallel lists: items holds the visible labels and actions holds the token for each,
        // so the clicked index picks the matching token. Each permission the topic grants adds one
        // pair, worded by the current state. For example, a closed topic that allows delete and
        // close yields the labels delete and open with the tokens DELETE and CLOSE.
        final List<String> items = new ArrayList<String>();
        final List<String> actions = new ArrayList<String>();

        if (currentTopic.canApprove) {
            if (currentTopic.isApproved) {
                items.add(getResources().getString(R.string.unapprove_topic));
                // Approve and unapprove share one token. runApproveTask reads
                // currentTopic.isApproved to pick the direction, so the label and the request stay
                // in step.
                actions.add("APPROVE");
            } else {
                items.add(getResources().getString(R.string.approve_topic));
                actions.add("APPROVE");
            }
        }
        if (currentTopic.canDelete) {
            if (currentTopic.isDeleted) {
                items.add(getResources().getString(R.string.undelete_topic));
                actions.add("DELETE");
            } else {
                items.add(getResources().getString(R.string.delete_topic));
                actions.add("DELETE");
            }
        }
        if (currentTopic.canStick) {
            if (currentTopic.isSticky) {
                items.add(getResources().getString(R.string.unsticky_topic));
                actions.add("STICK");
            } else {
                items.add(getResources().getString(R.string.sticky_topic));
                actions.add("STICK");
            }
        }
        if (currentTopic.canClose) {
            if (currentTopic.isClosed) {
                items.add(getResources().getString(R.string.open_topic));
                actions.add("CLOSE");
            } else {
                items.add(getResources().getString(R.string.close_topic));
                actions.add("CLOSE");
            }
        }

        // setItems takes an array, and its order matches actions, which the click handler indexes
        // by position.
        final String[] itemsArray = new String[items.size()];
        items.toArray(itemsArray);

        new MaterialAlertDialogBuilder(getActivity())
                .setItems(itemsArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only tokens added above can arrive here. Each handler decides the
                        // direction from the current topic's flags.
                        String action = actions.get(which);
                        if (action.equals("APPROVE"))
                            runApproveTask();
                        else if (action.equals("DELETE"))
                            showDeleteDialog();
                        else if (action.equals("MOVE"))
                            moveTopic();
                        else if (action.equals("STICK"))
                            runStickTask();
                        else if (action.equals("CLOSE"))
                            runCloseTask();

                        // The dialog is dismissed after the chosen task or confirmation dialog has
                        // been started.
                        dialog.dismiss();
                    }
                }).show();
    }

    public final void moveTopic() {
    }

    /**
     * Passes the topic's id, and the task reads currentTopic again in the background to choose the
     * direction. Exceptions while starting are logged, not rethrown.
     */
    public final void runApproveTask() {
        try {
            ApproveTask task = new ApproveTask(currentTopic.topicId);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same pattern as runApproveTask, and CloseTask picks open or close from
     * currentTopic.isClosed.
     */
    public final void runCloseTask() {
        try {
            CloseTask task = new CloseTask(currentTopic.topicId);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Asks for confirmation before DeleteTask runs; one listener serves both buttons, and only the
     * positive button starts the task.
     */
    public final void showDeleteDialog() {
        try {
            // User Dialog
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // yes
                            DeleteTask task = new DeleteTask(currentTopic.topicId);
                            task.execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // no
                            break;
                    }
                }
            };

            // The message depends on isDeleted, so the same confirmation covers both deleting and
            // restoring.
            if (currentTopic.isDeleted)
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.topic_undelete).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            else
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.topic_delete).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same pattern as runApproveTask, and StickTask picks the direction from
     * currentTopic.isSticky.
     */
    public final void runStickTask() {
        try {
            StickTask task = new StickTask(currentTopic.topicId);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Unlike the refresh menu item, which only recomputes pages from the cached reply count, this
     * first asks the server for the topic through ReloadTask.
     */
    public void refreshPages() {
        ReloadTask task = new ReloadTask();
        task.execute();
    }

    public final void updateActionBarTitle() {
        try {
            // The title comes from the session topic. Its text color is the contrast color of the
            // parsed action bar background, applied across the whole title.
            SpannableString title = new SpannableString(appContext.forumSession.currentTopic.title);
            int color = ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Records the page for onDestroy. If a page change happens while the navigation drawer is
     * open, it closes the drawer and tells the ad manager about the navigation, then logs the
     * screen view. It is called from onPageSelected and once from onViewCreated.
     */
    public final void trackPage(int position) {
        try {
            pageIndex = position;
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity.isDrawerOpen()) {
                    activity.closeDrawer(null);
                    appContext.adManager.onNavigation();
                }
            }
            appContext.analytics.trackScreen("ForumThread");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void showPageSelector() {
        try {
            ArrayList<String> items = new ArrayList<String>();
            // Lists one entry per page with its post range. The topic has replyCount + 1 posts,
            // and the last range is cut at that total. With replyCount 25 and pageSize 10 there
            // are 3 pages, labeled 1-10, 11-20 and 21-26.
            int totalPages = (currentTopic.replyCount / pageSize) + 1;

            for (int i = 0; i < totalPages; i++) {
                int page = i + 1;
                int startItem = (i * pageSize) + 1;
                int endItem = (i + 1) * pageSize;
                if (endItem > currentTopic.replyCount + 1) endItem = currentTopic.replyCount + 1;

                String item = getResources().getString(R.string.page) + " " + page + " (" + startItem + "-" + endItem + ")";
                items.add(item);
            }

            CharSequence[] list = items.toArray(new CharSequence[items.size()]);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(list, viewPager.getCurrentItem(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            viewPager.setCurrentItem(which);
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // Unlike hideProgress there is no null check on getView, so a missing view throws here
            // and is caught and logged.
            getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    // endregion

    // region Nested Types

    public class TopicPagerAdapter extends FragmentPagerAdapter {
        public TopicPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Reporting every item as gone makes notifyDataSetChanged remove and re-add all pages
         * instead of keeping them, so a changed pageCount takes effect.
         */
        @Override
        public int getItemPosition(Object item) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            ForumThreadItemFragment fragment = new ForumThreadItemFragment();
            fragment.setPageSize(pageSize);
            fragment.setPageIndex(position);
            fragment.setModuleId(moduleId);
            fragment.setForumId(forumId);
            fragment.setTopicId(topicId);

            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Refreshes the topic from the server, then rebuilds the pages from the updated counts in the
     * session topic.
     */
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Failures are only logged; onPostExecute still runs and recomputes pages from
                // whatever the session holds.
                appContext.forumApi.refreshTopic(moduleId, topicId, 0, 1);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran, and resources and views
            // are not available then.
            if (!isAdded()) return;

            hideProgress();

            // replyCount is kept at postCount - 1, which matches the replyCount + 1 posts counted
            // by the page selector. For example, postCount 31 gives replyCount 30 and, with
            // pageSize 10, 4 pages.
            if (appContext.forumSession.currentTopic.postCount - 1 != appContext.forumSession.currentTopic.replyCount) {
                appContext.forumSession.currentTopic.replyCount = appContext.forumSession.currentTopic.postCount - 1;
            }

            if (pagerAdapter != null) {
                if (currentTopic != null) pageCount = (currentTopic.replyCount / pageSize) + 1;
                else pageCount = 0;
                // The clamp keeps the saved page inside the new range: if a reload shrinks 4 pages
                // to 3, index 3 becomes 2.
                if (pageIndex > pageCount - 1) pageIndex = pageCount - 1;
                pagerAdapter.notifyDataSetChanged();
                // Both the pager and the indicator are moved, so they agree on the selection.
                viewPager.setCurrentItem(pageIndex);
                pageIndicator.setCurrentItem(pageIndex);

                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showToolbar(null);
                }
            }
        }
    }

    /**
     * Deletes or restores the topic depending on isDeleted. On success it also leaves the thread
     * screen.
     */
    public class DeleteTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.Result<Void> result;

        public DeleteTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();

        }

        @Override
        public Void doInBackground(Void... params) {
            List<String> topicIds = new ArrayList<String>();
            topicIds.add(topicId);
            // The fourth argument is 2 when the topic is already deleted and 1 otherwise. The
            // result is kept in the field for onPostExecute, since doInBackground returns nothing.
            if (currentTopic.isDeleted) result = appContext.forumApi.deleteTopic(moduleId, topicId, 1, 2, null);
            else result = appContext.forumApi.deleteTopic(moduleId, topicId, 1, 1, null);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded()) return;

                hideProgress();

                // A null result counts as success, so the flag flips and the success toast shows
                // even when the API returned nothing.
                if (this.result == null || this.result.success) {
                    if (currentTopic.isDeleted) {
                        Toast.makeText(appContext, getString(R.string.topic_undeleted), Toast.LENGTH_LONG).show();
                        // Updating the session topic also changes currentTopic, because both point
                        // at one object unless the session topic was replaced after onCreate.
                        appContext.forumSession.currentTopic.isDeleted = false;
                    } else {
                        Toast.makeText(appContext, getString(R.string.topic_deleted), Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isDeleted = true;
                    }

                    // On success the fragment pops the activity's back stack, returning to the
                    // previous screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // A non-empty server message replaces the generic connection error text.
                    String message = ForumThreadFragment.this.getString(R.string.connection_error);
                    if (this.result != null && this.result.message != null && this.result.message.length() > 0)
                        message = this.result.message;
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // Any exception in the result handling is logged and reported to the user as a
                // connection error.
                ErrorLogger.log(ex);
                Toast.makeText(appContext, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Toggles the sticky flag the same way DeleteTask toggles deletion, but the user stays on the
     * thread afterward.
     */
    public class StickTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.Result<Void> result;

        public StickTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();

        }

        @Override
        public Void doInBackground(Void... params) {
            List<String> topicIds = new ArrayList<String>();
            topicIds.add(topicId);
            // Sends 2 when the topic is already sticky and 1 otherwise.
            if (currentTopic.isSticky) result = appContext.forumApi.stickTopic(moduleId, topicId, 2);
            else result = appContext.forumApi.stickTopic(moduleId, topicId, 1);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded()) return;

                hideProgress();
                if (this.result == null || this.result.success) {
                    if (currentTopic.isSticky) {
                        Toast.makeText(appContext, getString(R.string.topic_unstickied), Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isSticky = false;
                    } else {
                        Toast.makeText(appContext, getString(R.string.topic_stickied), Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isSticky = true;
                    }
                } else {
                    String message = ForumThreadFragment.this.getString(R.string.connection_error);
                    // This branch is reached only with a non-null, unsuccessful result, so
                    // result.message can be read without a null check on result.
                    if (this.result.message != null && this.result.message.length() > 0)
                        message = this.result.message;
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                Toast.makeText(appContext, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Opens or closes the topic, following the same result rules as the other moderation tasks.
     */
    public class CloseTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.Result<Void> result;

        public CloseTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();

        }

        @Override
        public Void doInBackground(Void... params) {
            List<String> topicIds = new ArrayList<String>();
            topicIds.add(topicId);
            // Sends 2 when the topic is already closed and 1 otherwise.
            if (currentTopic.isClosed) result = appContext.forumApi.closeTopic(moduleId, topicId, 2);
            else result = appContext.forumApi.closeTopic(moduleId, topicId, 1);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded()) return;

                hideProgress();
                if (this.result == null || this.result.success) {
                    if (currentTopic.isClosed) {
                        Toast.makeText(appContext, getString(R.string.topic_opened), Toast.LENGTH_LONG).show();
                        // currentTopic was taken from forumSession.currentTopic in onCreate. The
                        // flag change here therefore feeds the reply item's visibility in
                        // onCreateOptionsMenu.
                        currentTopic.isClosed = false;
                    } else {
                        Toast.makeText(appContext, getString(R.string.topic_closed), Toast.LENGTH_LONG).show();
                        currentTopic.isClosed = true;
                    }
                } else {
                    String message = ForumThreadFragment.this.getString(R.string.connection_error);
                    if (this.result.message != null && this.result.message.length() > 0)
                        message = this.result.message;
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                Toast.makeText(appContext, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Approves or unapproves the topic. Here isAdded and hideProgress run before the try block, so
     * only the result handling is guarded.
     */
    public class ApproveTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.Result<Void> result;

        public ApproveTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
            showProgress();

        }

        @Override
        public Void doInBackground(Void... params) {
            List<String> topicIds = new ArrayList<String>();
            topicIds.add(topicId);
            // Sends 2 when the topic is already approved and 1 otherwise.
            if (currentTopic.isApproved) result = appContext.forumApi.approveTopic(moduleId, topicId, 2);
            else result = appContext.forumApi.approveTopic(moduleId, topicId, 1);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            hideProgress();
            try {
                if (this.result == null || this.result.success) {
                    if (currentTopic.isApproved) {
                        Toast.makeText(appContext, getString(R.string.topic_unapproved), Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isApproved = false;
                    } else {
                        Toast.makeText(appContext, getString(R.string.topic_approved), Toast.LENGTH_LONG).show();
                        appContext.forumSession.currentTopic.isApproved = true;
                    }
                } else {
                    String message = ForumThreadFragment.this.getString(R.string.connection_error);
                    if (this.result != null && this.result.message != null && this.result.message.length() > 0)
                        message = this.result.message;
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                Toast.makeText(appContext, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Subscribes to the topic without showing progress; it is started by the automatic
     * subscription in onViewCreated.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, Void> {

        public String topicId;
        public ForumApi.Result<Void> result;

        public SubscribeTask(String topicId) {
            this.topicId = topicId;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            List<String> topicIds = new ArrayList<String>();
            topicIds.add(topicId);
            // subscribeTopics takes a list, so the single id is wrapped in one.
            result = appContext.forumApi.subscribeTopics(moduleId, topicIds);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            // Only an explicit failure is reported; a null result or a success stays silent.
            if (this.result != null && !this.result.success) {
                String message = ForumThreadFragment.this.getString(R.string.connection_error);
                if (this.result != null && this.result.message != null && this.result.message.length() > 0)
                    message = this.result.message;
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Toggles the favorite state and passes the API result straight to onPostExecute instead of
     * keeping it in a field.
     */
    public class FavoriteTask extends BackgroundTask<Void, Void, ForumApi.Result<Void>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        public ForumApi.Result<Void> doInBackground(Void... params) {
            try {
                // isSubscribed is flipped before the request is sent, matching the icon that
                // onOptionsItemSelected has already switched; onPostExecute only shows a toast on
                // failure.
                if (currentTopic.isSubscribed) {
                    currentTopic.isSubscribed = false;
                    return appContext.forumApi.removeFavorite(moduleId, currentTopic.topicId);
                } else {
                    currentTopic.isSubscribed = true;
                    return appContext.forumApi.addFavorite(moduleId, currentTopic.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // A null result, as after an exception, is shown as a connection error.
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.Result<Void> result) {
            if (!isAdded()) return;

            hideProgress();

            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }

    }

    // endregion

    // region Overridden Methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REPLY_REQUEST) {
            // RESULT_FIRST_USER from the reply screen means a post was made. Any other code
            // leaves the pages unchanged.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // A reply was posted: count it before recomputing the pages
                if (currentTopic != null)
                    pageCount = (++currentTopic.replyCount / pageSize) + 1;
                else
                    pageCount = 0;

                // With the adapter in place, the pager is resized and jumps to the last page,
                // where the new reply appears. For example, when replyCount goes from 19 to 20
                // with pageSize 10, pageCount becomes 3 and index 2 is shown.
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(pageCount - 1);

                    if (getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showToolbar(null);
                    }
                }

            }
        }
        // The superclass call runs for every request code, after this handling.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext holds the forum API, session, preferences, theme and ad services used
        // throughout the fragment.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        pageIndex = getArguments().getInt(ARG_POSITION);
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // The module is prepared before getForum is asked for it.
        appContext.forumApi.loadModule(moduleId);
        forum = appContext.forumApi.getForum(moduleId);
        forumId = getArguments().getString("ARG_FORUM_ID");
        topicId = getArguments().getString("ARG_TOPIC_ID");

        this.currentTopic = appContext.forumSession.currentTopic;
        // The page size preference replaces the default before pageCount is derived, so both use
        // the same size.
        this.pageSize = appContext.preferences.getForumPageSize();

        // For example, replyCount 19 with pageSize 10 gives 2 pages: 20 posts at 10 per page.
        if (currentTopic != null) pageCount = (currentTopic.replyCount / pageSize) + 1;
        else pageCount = 0;

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        if (appContext.adManager != null)
            appContext.adManager.resetScreen();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_forumthread, menu);

        try {
            menu.findItem(R.id.action_more);
            MenuItem item_refresh = menu.findItem(R.id.action_refresh_list);
            MenuItem item_search = menu.findItem(R.id.action_pager_select);
            MenuItem item_reply = menu.findItem(R.id.action_reply_topic);

            // Icons and tints follow the contrast color of the action bar background: white when
            // the contrast color is white, dark gray or black icons otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                item_refresh.setIcon(R.drawable.ic_refresh_white_24dp);
                MenuUtils.tint(appContext, item_refresh, R.color.white);

                item_search.setIcon(R.drawable.ic_arrow_forward_white_24dp);

                item_reply.setIcon(R.drawable.ic_reply_white_24dp);
                MenuUtils.tint(appContext, item_reply, R.color.white);
            } else {
                item_refresh.setIcon(R.drawable.ic_refresh_white_24dp);
                MenuUtils.tint(appContext, item_refresh, R.color.dark_gray);

                item_search.setIcon(R.drawable.ic_arrow_forward_black_24dp);

                item_reply.setIcon(R.drawable.ic_reply_white_24dp);
                MenuUtils.tint(appContext, item_reply, R.color.dark_gray);
            }

            // Reply is offered only to signed-in users on an open topic. A change made by
            // CloseTask shows up the next time the menu is rebuilt, for example through
            // onPageSelected.
            item_reply.setVisible(forum.isSignedIn() && !currentTopic.isClosed);

            MenuItem item_action = menu.findItem(R.id.action_action);
            // The actions item needs both forum moderation rights and at least one topic
            // permission.
            if (forum.canModerate() && (currentTopic.canDelete || currentTopic.canApprove || currentTopic.canMove || currentTopic.canStick || currentTopic.canClose))
                item_action.setVisible(true);
            else
                item_action.setVisible(false);

            MenuItem item_favorite = menu.findItem(R.id.action_add_favorite);
            item_favorite.setVisible(forum.isSignedIn());
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                // The filled heart marks a favorite in both themes; only the outline icon has a
                // dark variant.
                if (currentTopic.isSubscribed) {
                    item_favorite.setIcon(R.drawable.ic_favorite_white_24dp);
                } else {
                    item_favorite.setIcon(R.drawable.ic_favorite_border_white_24dp);
                }
            } else {
                if (currentTopic.isSubscribed) {
                    item_favorite.setIcon(R.drawable.ic_favorite_white_24dp);
                } else {
                    item_favorite.setIcon(R.drawable.ic_favorite_border_dark_24dp);
                }
            }
        } catch (Exception ex) {
            // A null currentTopic or a missing menu item throws here and is only logged, leaving
            // the remaining items as inflated.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forumthread, null);
    }


    @Override
    public void onDestroy() {

        // Saves the last viewed page. An existing record is written only if its stored index
        // differs; otherwise a new record is created with the forum, topic and module ids. Errors
        // are logged, and super.onDestroy still runs.
        try {

            ForumTopic topic = appContext.databaseManager.findForumTopic(moduleId, topicId);
            if (topic != null) {
                if (topic.getLastPageIndex() != this.pageIndex) {
                    topic.setLastPageIndex((long) this.pageIndex);
                    appContext.databaseManager.saveForumTopic(topic);
                }
            } else {
                topic = new ForumTopic();
                topic.setLastPageIndex((long) this.pageIndex);
                topic.setApiForumId(this.forumId);
                topic.setApiTopicId(this.topicId);
                topic.setModuleId(this.moduleId);
                appContext.databaseManager.saveForumTopic(topic);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_add_favorite:
                    // The icon switches to the state the flag is about to take, because
                    // FavoriteTask flips isSubscribed itself.
                    if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                        if (currentTopic.isSubscribed) item.setIcon(R.drawable.ic_favorite_border_white_24dp);
                        else item.setIcon(R.drawable.ic_favorite_white_24dp);
                    } else {
                        if (currentTopic.isSubscribed) item.setIcon(R.drawable.ic_favorite_border_dark_24dp);
                        else item.setIcon(R.drawable.ic_favorite_white_24dp);
                    }
                    runFavoriteTask();
                    break;
                case R.id.action_reply_topic:
                    // Without sign-in, the sign-in screen is started with only the module id, and
                    // no result is awaited.
                    if (!forum.isSignedIn()) {
                        Intent i = new Intent(appContext, ForumSignInActivity.class);
                        i.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(i);
                    } else {
                        Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        intent.putExtra("ARG_TOPIC_ID", topicId);
                        // Started for a result with REPLY_REQUEST, so onActivityResult can count
                        // the new reply in the page count.
                        startActivityForResult(intent, REPLY_REQUEST);

                    }

                    break;
                case R.id.action_refresh_list:
                    // Recomputes pages from the cached replyCount without contacting the server.
                    // The current page is moved only when it falls past the new last page.
                    if (pagerAdapter != null) {
                        if (currentTopic != null) pageCount = (currentTopic.replyCount / pageSize) + 1;
                        else pageCount = 0;
                        if (pageIndex > pageCount - 1) {
                            pageIndex = pageCount - 1;
                            viewPager.setCurrentItem(pageIndex);
                            pageIndicator.setCurrentItem(pageIndex);
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                    break;
                case R.id.action_pager_select:
                    showPageSelector();
                    break;
                case R.id.action_action:
                    showActionsDialog();
                    break;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // The superclass result is returned for every item, whether handled here or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        trackPage(position);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        // The title is set before super.onResume; the ad manager then treats this screen as
        // FeedArticleView.
        try {
            updateActionBarTitle();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onResume();
        setMenuVisibility(true);

        appContext.adManager.setScreenType(ScreenType.FeedArticleView);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated to restore the page after the fragment is recreated.
        outState.putInt("pageItem", viewPager.getCurrentItem());
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        // Returns false for appMode 3 or 4 without starting anything; otherwise it starts the
        // chosen intent from the application context and returns true.
        if (appContext.appMode == 3 || appContext.appMode == 4)
            return false;
        else {
            appContext.startActivity(intent);
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup activityRoot = (ViewGroup) view;
        // The activity's intro logo layout and text are hidden if they are present.
        RelativeLayout relativeLayout = getActivity().findViewById(R.id.intro_logo_layout);
        if (relativeLayout != null) {
            relativeLayout.setVisibility(View.GONE);
        }
        TextView textView = getActivity().findViewById(R.id.intro_logo_textview);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        viewPager = getView().findViewById(R.id.pager);

        viewPager.setPageTransformer(true, new DepthPageTransformer());
        emptyView = view.findViewById(R.id.forumthread_empty_view);

        // A deleted topic or one with no pages (as without a current topic) shows the empty view
        // instead of the pager.
        if (pageCount > 0 && !currentTopic.isDeleted) {
            // pageCount is 0 when currentTopic was null in onCreate, so the condition above stops
            // before isDeleted is read on a null topic.
            emptyView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);

            if (pagerAdapter == null)
                pagerAdapter = new TopicPagerAdapter(getChildFragmentManager());

            // The index from the arguments may exceed the pages now available; with 3 pages, an
            // index of 5 becomes 2.
            if (pageIndex > pagerAdapter.getCount() - 1)
                pageIndex = pagerAdapter.getCount() - 1;

            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(pageIndex);
            // The indicator's listener is attached only further down, so the first page is tracked
            // here directly.
            trackPage(pageIndex);
            // A page saved by onSaveInstanceState is applied after the argument index.
            if (savedInstanceState != null) {
                viewPager.setCurrentItem(savedInstanceState.getInt("pageItem", 0));
            }

            pageIndicator = getView().findViewById(R.id.titles);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setThumbWidth(130);
            pageIndicator.setCurrentItem(pageIndex);
            // Page changes reach onPageSelected through the indicator, which takes over as the
            // pager's change listener.
            pageIndicator.setOnPageChangeListener(this);
            pageIndicator.setSelectedColor(this.getResources().getColor(R.color.orange));

            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity.isDrawerOpen()) {
                    activity.closeDrawer(null);
                    appContext.adManager.onNavigation();
                }
                // The toolbar is shown unless the app is set to keep the action bar hidden.
                if (!appContext.keepActionBarHidden) {
                    activity.showToolbar(null);
                }
            }

        } else {
            emptyView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
            // In right-to-left layouts on API 17 and up, the up arrow points forward; its color
            // follows the background contrast, as in the menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl())
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
            else
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl())
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_black_24dp);
            else
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        adContainer = getView().findViewById(R.id.ad_container);
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // When the activity requests an ad refresh, this banner is reloaded into its container
            // if both exist.
            activity.setAdRefreshCallback(new AdRefreshCallback() {

                @Override
                public void onRefresh() {
                    if (adBanner != null && adContainer != null)
                        adBanner.refresh(adContainer);
                }
            });
        }

        if (!appContext.adManager.isAdFree()) {
            // Any earlier banner is destroyed before a new one is created, so a recreated view
            // does not keep two.
            if (adBanner != null) adBanner.destroy();
            adBanner = new AdBanner("ForumThreadFragment", appContext, 0);
            adBanner.show(adContainer);
        }
        // Auto-subscribe runs at most once per flag: with an account, the topic's autoSubscribe
        // flag is cleared whether or not the request was sent. SubscribeTask is skipped when the
        // forum has subscriptions disabled.
        if (currentTopic != null && forum.hasAccount() && forum.isAutoSubscribeEnabled() && currentTopic.autoSubscribe) {
            if (!forum.isSubscriptionDisabled()) {
                SubscribeTask subscribeTask = new SubscribeTask(currentTopic.topicId);
                subscribeTask.execute();
            }
            currentTopic.autoSubscribe = false;
        } else if (currentTopic != null && forum.hasAccount()) {
            currentTopic.autoSubscribe = false;
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Catches Error as well as Exception, so a failure while starting the task is logged instead
     * of propagated.
     */
    public final void runFavoriteTask() {
        try {
            FavoriteTask favoriteTask = new FavoriteTask();
            favoriteTask.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }
    // endregion
}
