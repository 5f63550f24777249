/*
 * Shows a forum module's members as a paged list and opens a profile screen when a row is tapped.
 * onActivityCreated reads the module id, wires the click and scroll listeners and adds a loading
 * footer. It then either starts the first PeopleLoadTask or, if an earlier task has finished,
 * rebinds the adapter that task left behind. Each task asks forumApi for page pageIndex + 1; on
 * success it adds the rows, advances pageIndex and drops the footer once a page comes back shorter
 * than pageSize. The scroll listener, the refresh menu item and the task callbacks coordinate
 * through the shared loading, hasMore, pageIndex and loadTask fields.
 */
package com.wellaren.fragment.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;

import app.core.helper.ForumApi;
import lib.core.data.forum.ForumUser;
import lib.core.data.forum.ForumUserList;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import java.util.List;

public class ForumPeopleFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument and passed to loadModule, fetchMembers and the profile
     * intent.
     */
    public long moduleId;
    public ListView listView;
    public PeopleAdapter adapter;
    public View footerView;
    /**
     * A non-null task that has finished tells onActivityCreated that data already exists and only
     * needs binding to the new views.
     */
    public PeopleLoadTask loadTask;
    /**
     * Index of the last page loaded successfully; -1 means none yet, so the next fetch asks for
     * page 0. After two successful loads it is 1 and the next request is page 2.
     */
    public int pageIndex = -1;
    public int pageSize = 20;
    /**
     * True while another page may exist; it decides whether the footer is shown and whether
     * scrolling starts a load.
     */
    public boolean hasMore = true;
    /**
     * Set true when a load starts and back to false after a successful one; while it is true,
     * scrolling does not start another load.
     */
    public boolean loading = false;
    public TextView emptyView;

    /**
     * Plays the fade_out animation on the progress bar, and ProgressHideListener hides the bar
     * when the animation ends. It does nothing once the fragment's view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progressBar);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Starts ForumProfileActivity for the clicked user, passing the module id and the user's name
     * and id as extras.
     */
    public final void openProfile(int position) {
        // position comes straight from the click listener; the footer row is not selectable.
        ForumUser user = this.adapter.getItem(position);

        // Both exceptions and Errors from building or launching the intent are logged instead of
        // propagating out of the click handler.
        try {
            Intent i = new Intent(appContext, ForumProfileActivity.class);
            i.putExtra("ARG_MODULE_ID", moduleId);
            i.putExtra("ARG_USER_NAME", user.userName);
            i.putExtra("ARG_USER_ID", user.userId);
            startActivity(i);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Unlike fadeOutProgress this does not check getView(), so a missing view throws a
     * NullPointerException, which the catch below logs.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view inflated by onCreateView; every findViewById below depends on it.
        final View v = getView();

        try {
            // Any exception in this block, such as a host that is not an AppCompatActivity, skips
            // all the remaining setup and is only logged.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Get moduleId
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            appContext.forumApi.loadModule(moduleId);

            // Get Views
            this.emptyView = v.findViewById(R.id.empty);
            // The empty view stays hidden until a load outcome decides between it and the list.
            this.emptyView.setVisibility(View.GONE);

            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.list_empty_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.list_empty_text_light));
            }

            listView = v.findViewById(R.id.listView);
            listView.setVisibility(View.GONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    openProfile(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Starts the next page only when the last row is visible. For example,
                    // firstVisibleItem 12 plus visibleItemCount 8 equals totalItemCount 20.
                    // totalItemCount includes the footer, so seeing the footer counts.
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {

                            if (firstVisibleItem + visibleItemCount == totalItemCount) {

                                if (!loading) {
                                    // A new task is created only when the previous one has
                                    // finished, so two page loads never run at once; with no task
                                    // at all, scrolling starts nothing.
                                    if (loadTask != null) {
                                        if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                            loadTask = new PeopleLoadTask();
                                            loadTask.execute();
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            });

            if (hasMore) {
                // Passing false as isSelectable keeps footer clicks from reaching openProfile.
                footerView = ((LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A finished task means the view was recreated while this instance kept its data, so
            // only the adapter and visibility are restored. A task that is still running binds the
            // list itself in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {

                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {

                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {

                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // With no adapter, setAdapter(null) leaves the list empty and the empty
                        // view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: nothing has been loaded yet, so page 0 is requested.
                loadTask = new PeopleLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below would not run for this fragment.
        setHasOptionsMenu(true);
        // Kept for forumApi, themeManager and resources, all of which the views and the task use.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(
                R.menu.forum_people, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // -1 is opaque white
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme()
                    .ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh_icon);
                MenuUtils.tint(appContext, refreshItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh_icon);
                MenuUtils.tint(appContext, refreshItem, R.color.icon_tint_dark);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned layout must supply the progressBar, empty and listView ids that later
        // lookups use.
        return inflater.inflate(R.layout.forum_users,
                null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh runs only when no load is in progress, so a running task never races a new
            // one over pageIndex and the adapter.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    // Clearing leaves the adapter with zero rows, so the new task's onPreExecute
                    // shows the full-screen progress bar.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Resetting to -1 makes the next fetch ask for page 0 again.
                pageIndex = -1;
                // Paging starts again, with the loading footer a short last page removed.
                if (!hasMore)
                    listView.addFooterView(footerView, null, false);
                hasMore = true;

                loadTask = new PeopleLoadTask();
                loadTask.execute();
            }
        }

        // The result of super is returned, so the refresh selection is not reported as consumed
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // Re-enabled each time the menu is prepared.
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure the refresh item is shown whenever this fragment is resumed.
        setMenuVisibility(true);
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
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * ArrayAdapter keeps a reference to the list it is given, so people and the adapter's own list
     * are the same object. Rows added with addAll are therefore visible to getView through
     * people.get. The resource passed to super is not used for rows, because getView inflates
     * layoutResId instead.
     */
    public class PeopleAdapter extends ArrayAdapter<ForumUser> {
        public ApplicationContext appContext;
        public List<ForumUser> people;
        public int layoutResId;
        public LayoutInflater inflater;

        public PeopleAdapter(Context context, int resource, List<ForumUser> objects, int layoutResId) {
            super(context, resource, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.people = objects;
            this.layoutResId = layoutResId;
            // Rows are inflated through the application context's inflater.
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            String nameStr = null;
            try {
                // A row is inflated once and its child views are cached in a ViewHolder stored as
                // the tag; recycled rows reuse the holder without new lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.nameView = convertView.findViewById(R.id.user_name);
                    holder.detailView = convertView.findViewById(R.id.detail_text);
                    holder.avatarView = convertView.findViewById(R.id.icon_avatar);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ForumUser user = this.people.get(position);

                // Recycled rows keep their old image, so both branches set one. A non-empty URL
                // gets a Fresco controller built on the old controller; otherwise a theme-matched
                // placeholder avatar is shown.
                if (user.avatarUrl != null && user.avatarUrl.length() > 0) {
                    Uri avatarUri = Uri.parse(user.avatarUrl);

                    PipelineDraweeControllerBuilder avatarDrawee = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(avatarUri);
                    avatarDrawee.setAutoPlayAnimations(true);
                    avatarDrawee.setOldController(holder.avatarView.getController());

                    com.facebook.drawee.interfaces.DraweeController avatarController =
                            avatarDrawee.build();
                    holder.avatarView.setController(avatarController);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.ic_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.ic_avatar_light);
                    }
                }

                // Text colours are set on every bind so they always match the current theme.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.nameView.setTextColor(appContext.getResources().getColor(R.color.text_dark_title));
                    holder.detailView.setTextColor(appContext.getResources().getColor(R.color.text_dark_detail));
                } else {
                    holder.nameView.setTextColor(appContext.getResources().getColor(R.color.text_light_title));
                    holder.detailView.setTextColor(appContext.getResources().getColor(R.color.text_light_detail));
                }

                // displayName is preferred and userName is the fallback. For example, a null
                // displayName with a non-empty userName shows the userName; if both are empty, the
                // name row is hidden.
                if (user.displayName != null && user.displayName.length() > 0) {
                    nameStr = user.displayName;
                } else if (user.userName != null && user.userName.length() > 0) {
                    nameStr = user.userName;
                }

                if (nameStr != null && nameStr.length() > 0) {
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(nameStr);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }

                // The detail line is hidden rather than left blank when there is no summary.
                if (user.summary != null && user.summary.length() > 0) {
                    holder.detailView.setVisibility(View.VISIBLE);
                    holder.detailView.setText(user.summary);
                } else {
                    holder.detailView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;
        }

    }

    /**
     * Caches a row's child views so that rebinding skips findViewById.
     */
    public class ViewHolder {
        public TextView nameView;
        public TextView detailView;
        public SimpleDraweeView avatarView;
    }

    /**
     * Hides the bar only at the end of the animation, so it stays visible while it fades.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Loads one page of members. onPreExecute marks the load and may show progress, doInBackground
     * fetches, and onPostExecute updates the adapter, paging state and views.
     */
    public class PeopleLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ForumUserList>> {

        @Override
        public ForumApi.Result<ForumUserList> doInBackground(Void... arg0) {
            ForumApi.Result<ForumUserList> result = null;
            try {
                // pageIndex is only read here and advances in onPostExecute on success, so a
                // failed page is asked for again with the same index next time.
                int newPageIndex = pageIndex + 1;

                result = appContext.forumApi.fetchMembers(moduleId, newPageIndex, pageSize);
            } catch (Exception ex) {
                // A thrown exception leaves result null, which onPostExecute handles as a failure.
                ErrorLogger.log(ex);
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            loading = true;

            // The full-screen progress bar appears only when no rows are shown; later pages rely
            // on the footer instead.
            if (adapter == null || adapter.getCount() == 0) {
                ForumPeopleFragment.this.showProgress();
            }
        }

        @Override
        public void onPostExecute(ForumApi.Result<ForumUserList> result) {
            // Once the fragment is detached, its views, getString and getActivity can no longer be
            // used, so the result is dropped.
            if (!isAdded())
                return;

            if (result != null && result.success && result.data != null && result.data.users != null
                    && result.data.users.size() >= 0) {
                // Advanced only on success, so the first successful load sets it from -1 to 0.
                pageIndex++;

                // The first page creates the adapter over the result's own list, picking the dark
                // or light row layout from the theme.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new PeopleAdapter(appContext, R.layout.forum_users, result.data.users, R.layout.forum_users_item_dark);
                    } else {
                        adapter = new PeopleAdapter(appContext, R.layout.forum_users, result.data.users, R.layout.forum_users_item_light);
                    }

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.users);

                    // The list is rebound only if it has no adapter at this point.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }

                // Check has more
                if (result.data.users.size() < pageSize) {
                    // For example, asking for 20 and getting 7 ends paging. A full page of exactly
                    // 20 leaves hasMore true; the next page may come back empty and end paging
                    // then.
                    hasMore = false;
                }

                // A refresh resets hasMore and adds the footer back.
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // Show empty view or listview
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Page 0 means a fresh start or a refresh, so the list scrolls back to its first
                // row.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                ForumPeopleFragment.this.fadeOutProgress();
            } else {
                // The empty view replaces the list only when no earlier page's rows are shown.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String message = null;
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.something_went_wrong);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // The progress bar fades out whatever the outcome.
            ForumPeopleFragment.this.fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }
}
