/*
 * Builds an explore screen: a grid that lists the app's stored modules and, for a typed query,
 * feed results from the Feedly search service, podcast results from the iTunes search service, and
 * a feed parsed straight from a URL query. LoadTask does the database reads and network calls off
 * the main thread and assembles a flat list of ListItem rows, with full-width header, search and
 * group rows; its onPostExecute hands that list to the fragment's items field and to the
 * ExploreChannelAdapter. Tapping a row flips its added flag, and SubscribeTask writes that flag to
 * the database, creating a user module and feed the first time; long-pressing a feed row opens it
 * or shows a preview. setupGridLayout sets the column count and the full-width rows from the
 * shared items field, and the grid is rebuilt on orientation changes while listState carries the
 * scroll position over. The loadTask field keeps a second load started through it from overlapping
 * a running one.
 */
package com.wellaren.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.feedly.FeedlySearchResponse;
import com.wellaren.feedly.FeedlySearchResult;
import com.wellaren.feedly.FeedlyService;
import com.wellaren.fragment.adapter.ExploreChannelAdapter;
import com.wellaren.itunes.ITunesSearchResponse;
import com.wellaren.itunes.ITunesSearchResult;
import com.wellaren.itunes.ITunesService;
import com.wellaren.view.ClearableEditText;
import com.wellaren.view.GridSpacingDecoration;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;

import app.core.content.model.ImageLocation;
import core.base.feed.parser.AtomFeedParser;
import core.base.feed.parser.FeedParseResult;
import core.base.feed.parser.RdfFeedParser;
import core.base.feed.parser.RssFeedParser;
import app.ui.click.ItemClickHelper;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import core.base.util.HashUtils;
import app.core.helper.ActivityHelper;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Suppresses deprecation warnings for the older platform calls used below, such as
 * Resources.getColor, Display.getMetrics, the no-argument Handler, setRetainInstance and
 * onActivityCreated. The fragment is its own scroll callback and its own pull-to-refresh listener.
 */
@SuppressWarnings("deprecation")
public class ExploreChannelFragment extends Fragment implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Last seen screen orientation, where -1 means it has not been read yet. onActivityCreated
     * sets it, and onConfigurationChanged and onResume compare against it to decide whether the
     * grid needs attention.
     */
    public int orientation = -1;
    /**
     * Ordered module list built by the latest LoadTask on its background thread and replaced on
     * each load.
     */
    public List<Module> modules = null;
    public ObservableRecyclerView listView;
    public MultiSwipeRefreshLayout refreshLayout;
    public ApplicationContext appContext;
    public boolean isTablet;
    /**
     * Read from the ModuleId argument and saved as the last viewed module on each resume.
     */
    public Long moduleId;
    public MainActivity mainActivity;
    /**
     * Saved layout-manager state. setupGridLayout restores it into each new GridLayoutManager, so
     * the scroll position survives grid rebuilds and recreation.
     */
    public Parcelable listState;
    /**
     * Stored feeds keyed by their module id. Each load rebuilds it, and it is used to find the
     * feed behind a module row when picking that row's images.
     */
    public Hashtable<Long, Feed> feedsByModuleId;
    /**
     * Rows the grid currently shows. Only LoadTask.onPostExecute assigns it, and the span lookup
     * in setupGridLayout reads it, so until the first load finishes every cell spans one column.
     */
    public List<ListItem> items;
    /**
     * The running load, or null once one has finished. The starters only create a new task when
     * this is null or FINISHED, so loads started through this field do not overlap.
     */
    public LoadTask loadTask;
    /**
     * Count of showRefreshing calls since the last hideRefreshing, which resets it to zero
     * outright.
     */
    public int pendingRefreshes;
    public ExploreChannelAdapter adapter;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; onRefresh uses it for the delayed spinner stop.
     */
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;


    /**
     * Handles a tap on a grid row. The row is updated in the adapter right away and SubscribeTask
     * then writes the new state to the database, so the tile shows the change before the write
     * finishes.
     */
    public final void toggleFavorite(int position) {
        final ListItem item = adapter.getItem(position);
        // Header, search and group rows are built with a null module id, so taps on them do
        // nothing. Search results always carry either a stored id or a hash-based placeholder id.
        if (item.moduleId != null) {
            item.isAdded = !item.isAdded;
            adapter.updateItem(item);
            // SubscribeTask keeps a reference to this same ListItem and replaces its module id
            // once the module is stored.
            new SubscribeTask(item).execute();
        }
    }

    /**
     * Starts a fresh load for the given query; unlike the other starters it neither checks nor
     * records loadTask.
     */
    public void search(String keyName) {
        // start loading task
        new LoadTask(keyName).execute();
    }

    /**
     * Both listeners are installed through ItemClickHelper on the same list: a tap toggles the
     * row's added state, and a long press opens or previews a feed.
     */
    public final void bindListeners() {
        ItemClickHelper.from(listView).setItemClickListener((recyclerView, position, itemView) -> toggleFavorite(position));
        ItemClickHelper.from(listView).setItemLongClickListener((recyclerView, position, itemView) -> {
            ListItem item = adapter.getItem(position);
            // Only rows of type Feed react to a long press; other rows still return true, so the
            // press counts as handled.
            if (!item.type.equals("Feed")) {
                return true;
            }

            // An added feed has a stored module, so it is opened in the main activity; with any
            // other host nothing happens.
            if (item.isAdded) {
                if (mainActivity != null) {
                    mainActivity.openModule(item.type, item.moduleId, item.guid, true, true);
                }
            } else {
                // show a preview of the feed
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new FeedItemFragment();
                Bundle bundle = new Bundle();
                bundle.putString("DisplayType", "Preview");
                bundle.putString("PreviewLink", item.link);
                bundle.putString("PreviewTitle", item.title);
                // For search results the images list holds the result's picture, if there is one,
                // followed by the bundled default icon.
                bundle.putStringArrayList("PreviewImages", item.images);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                transaction.setCustomAnimations(R.anim.fade_in_enter, R.anim.fade_out_exit);
                transaction.addToBackStack("ContentFrameFragment");
                transaction.replace(R.id.main_content, fragment, "ContentFrameFragment");
                // commitAllowingStateLoss lets the preview open even after the activity has saved
                // its state, at the cost that the transaction may not survive a state restore.
                transaction.commitAllowingStateLoss();
            }

            return true;
        });
    }

    /**
     * Counts one more pending refresh and shows the spinner. LoadTask calls it before each load,
     * and hideRefreshing clears both.
     */
    public final void showRefreshing() {
        ++pendingRefreshes;
        refreshLayout.setRefreshing(true);
    }

    /**
     * Makes sure the list has a grid layout, a spacing decoration and an adapter. With forceLayout
     * false it only fills in what is missing; with true it rebuilds the grid, which is how
     * orientation changes pick up a new column count.
     */
    public final void setupList(boolean forceLayout) {
        Activity activity = getActivity();

        //Check if ui is valid
        if (activity == null) {
            // No host activity means the fragment is detached and its resources cannot be read, so
            // nothing is built.
            return;
        }

        // Saving the current scroll state first lets setupGridLayout restore it into the
        // replacement manager.
        if (forceLayout == true) {
            if (listView.getLayoutManager() != null) {
                listState = listView.getLayoutManager().onSaveInstanceState();
            }
        }

        // check if list layout exists
        if (listView.getLayoutManager() == null || forceLayout == true) {
            // setupGridLayout removes every existing decoration at its end, so the spacing
            // decoration added next is the only one and forced rebuilds do not stack spacing.
            setupGridLayout();

            // setup item divider space
            int itemViewSpacing = DensityUtils.dpToPx(appContext, 3);
            int itemViewLeftSpacing = DensityUtils.dpToPx(appContext, 0);
            listView.addItemDecoration(new GridSpacingDecoration(itemViewSpacing, itemViewLeftSpacing, itemViewLeftSpacing));

        }

        if (adapter == null || listView.getAdapter() == null) {
            // The adapter is created once and reused across reloads and layout rebuilds. Layout
            // style 1 selects the full tile layout and any other value the plain one. The compact
            // flag comes from the main activity, and the dark flag is forced on when the host is
            // not a MainActivity, matching the black background set in onActivityCreated.
            if (adapter == null) {
                // create adapter, the item layout depends on the view mode
                adapter = new ExploreChannelAdapter(appContext, this, new ArrayList<>(),
                        (appContext.preferences.getLayoutStyle() == 1 ? R.layout.explore_layout : R.layout.explore_layout_plain), mainActivity != null && mainActivity.isCompactMode(), appContext.themeManager.isDarkTheme() || mainActivity == null);
            }

            // if there is no list adapter, then set adapter to list
            if (listView.getAdapter() == null && adapter != null) {
                // The adapter field can outlive the list view, so an existing adapter is attached
                // to a list that has none.
                listView.setAdapter(adapter);
            }
        }

    }

    /**
     * Wires up the inflated view: reads the arguments, sets up the list and the refresh layout,
     * colours the background and starts the first load. Any failure is logged, and the rest of the
     * setup is skipped.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();

            // Bundle.getLong returns 0 when the ModuleId key is absent. If there are no arguments
            // at all, the exception lands in the catch below and the setup stops here.
            moduleId = getArguments().getLong("ModuleId");

            // Stored before any grid is built, so getTopOffset and the later orientation checks
            // have a real value.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // find views
            listView = view.findViewById(R.id.list_view);
            listView.setHasFixedSize(true);

            // set touch event on list view
            bindListeners();

            // set scroll view callback
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // Three cases: light theme in MainActivity gives white, any non-MainActivity host
            // gives black whatever the theme, and dark theme in MainActivity gives dark grey.
            if (!appContext.themeManager.isDarkTheme() && mainActivity != null) {
                view.findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.solid_white));
            } else if (mainActivity == null) {
                view.findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.md_black_1000));
            } else {
                view.findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.md_grey_900));
            }


            // refresh layout
            refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // Compute refresh layout position
            int progressBarStartMargin = getResources().getDimensionPixelSize(
                    R.dimen.global_padding_xlarge);
            int progressBarEndMargin = getResources().getDimensionPixelSize(
                    R.dimen.global_padding_large);
            // The spinner is pushed below the top bar. It starts at the extra-large padding plus
            // the top offset and comes to rest at the large padding plus the same offset, which is
            // 106 dp in portrait.
            int actionBarSize = getTopOffset();
            refreshLayout.setProgressViewOffset(false, progressBarStartMargin + actionBarSize,
                    progressBarEndMargin + actionBarSize);
            refreshLayout.setSwipeableChildren(R.id.list_view);

            // A first load runs only when no adapter exists yet. If a load is already running, the
            // list is set up now and that load fills it when it ends.
            if (adapter == null) {
                // start loading task
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadTask(getArguments().getString("Query"));
                    loadTask.execute();
                } else {
                    setupList(false);
                }
            }

            // Without a MainActivity host an empty-state message is shown: the feeds title on a
            // black background, with its text colour chosen by ColorUtils.getContrastColor from
            // that black.
            if (mainActivity == null) {
                getView().findViewById(R.id.empty).setBackgroundColor(getResources().getColor(R.color.md_black_1000));
                getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
                final TextView tv = getView().findViewById(R.id.empty_message);
                tv.setVisibility(View.VISIBLE);
                int color = getResources().getColor(R.color.md_black_1000);
                Spannable emptyString = new SpannableString(getResources().getString(R.string.feeds_title));
                // The span covers the whole string, and EXCLUSIVE_EXCLUSIVE means that text
                // inserted at either end would not take the colour.
                emptyString.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(color)), 0, emptyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setBackgroundColor(color);
                tv.setText(emptyString);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only a real orientation change rebuilds the grid, because the column count depends on the
     * window width.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ActivityHelper.applyConfiguration(getActivity());
            // check orientation update
            if (orientation != newConfig.orientation) {
                // Stored before the rebuild, so onResume does not handle the same change a second
                // time.
                orientation = newConfig.orientation;
                setupList(true);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Runs before the view exists. It caches the application context, which must be an
     * ApplicationContext or the cast fails, and records the host as mainActivity only when it is a
     * MainActivity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        // check if it's main activity
        if (getActivity() instanceof MainActivity) {
            // mainActivity stays null for any other host. Many branches below use that null to
            // switch to a standalone look and to skip toolbar and module calls.
            mainActivity = (MainActivity) getActivity();
        }
        appContext.analytics.trackScreen("Home");

        // Needed for onOptionsItemSelected to receive the search action.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent skips the container's layout parameters; the fragment
        // manager attaches the returned view itself.
        return inflater.inflate(R.layout.explore_channel_fragment_layout, null);
    }

    /**
     * Releases the shared database manager, which LoadTask and SubscribeTask both use, when the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        appContext.databaseManager.release();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action hands off to the activity's search request; the item is still passed
        // on to the superclass.
        if (item.getItemId() == R.id.action_search) {
            getActivity().onSearchRequested();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Marks the app as not in the foreground and closes the search action view held in
     * searchMenuItem if one is set and expanded.
     */
    @Override
    public void onPause() {
        super.onPause();
        appContext.isForeground = false;
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pull-to-refresh reruns the load with the text typed into the activity's key_name field
     * rather than with the Query argument.
     */
    @Override
    public void onRefresh() {
        {
            // stop refreshing after a second
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
        }

        // The delayed call above stops the spinner even when a load is already running and no new
        // one starts.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            // find search input
            ClearableEditText keyNameEditText = getActivity().findViewById(R.id.key_name);
            // The activity must contain a key_name field. The text is trimmed, so a field holding
            // only spaces gives an empty query and no remote search.
            loadTask = new LoadTask(keyNameEditText.getText().toString().trim());
            loadTask.execute();
        }
    }

    /**
     * Each resume marks the app as foreground and reloads the results for the Query argument
     * unless a load is still running.
     */
    @Override
    public void onResume() {
        super.onResume();

        // show menu
        setMenuVisibility(true);

        // set foreground
        appContext.isForeground = true;

        // start loading task
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            loadTask = new LoadTask(getArguments().getString("Query"));
            loadTask.execute();
        }

        // check orientation update
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // With forceLayout false this only adds a layout or adapter if one is missing. The
            // stored orientation is then updated, so the change is not handled twice.
            setupList(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // update last viewed module id
        appContext.preferences.setLastViewedModuleId(moduleId);
    }

    /**
     * Stores the grid's scroll state under LIST_STATE_KEY, so onViewStateRestored can read it back
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null) {
            if (listView.getLayoutManager() != null) {
                listState = listView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", listState);
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Do nothing
    }

    /**
     * Scrolling up hides the toolbar and the media controls, and scrolling down shows them again,
     * each only when their visibility would change. The keyboard is closed at the end of every
     * gesture.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (mainActivity != null) {
            // These checks only apply with a MainActivity host, since the toolbar belongs to it.
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);

                    appContext.mediaManager.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);

                    appContext.mediaManager.show();
                }
            }
        }

        // The keyboard is hidden from whichever view holds focus, such as the search field; with
        // no focused view nothing is done.
        InputMethodManager imm = (InputMethodManager) appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Runs after onActivityCreated in the fragment lifecycle, so a restored state is kept in
     * listState and applied the next time setupGridLayout builds a manager.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restore the saved list state
        if (savedInstanceState != null) {
            // kept for the next layout manager
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Removes decorations one at a time from index 0 until none are left.
     */
    public final void clearItemDecorations() {
        while (listView.getItemDecorationCount() > 0) {
            listView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds a GridLayoutManager sized to the current window width, installs it on the list,
     * restores listState and clears old decorations. It also sets isTablet, which the span lookup
     * reads.
     */
    public final void setupGridLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        // The window width in dp. For example, 1200 px at density
        // 2.0 gives 600 dp, which counts as a tablet with 4 columns; 1800 px at 2.0 gives 900 dp
        // and 6 columns. Anything narrower uses 3 columns.
        float dpWidth = metrics.widthPixels / density;
        // isTablet is a field, so the span lookup uses the value from the most recent build.
        isTablet = dpWidth >= 600;
        // maxSpan only matters for tablet widths; below 600 dp the grid has 3 columns whatever
        // maxSpan holds.
        int maxSpan = dpWidth >= 900 ? 6 : 4;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, isTablet ? maxSpan : 3);
        // Header, search and group rows take a whole row, and every other row takes one cell. For
        // example, on a 900 dp window a group heading spans 6 cells and its results fill 6 per
        // row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Reads the fragment's items, which must match the adapter's rows. With no list
                // yet, or a position outside it, the lookup falls back to one cell.
                if (items != null) {
                    if (pos >= 0 && pos < items.size()) {
                        ListItem item = items.get(pos);
                        if (item.type != null && (item.type.equals("_HEADER") || item.type.equals("_GROUP") || item.type.equals("_SEARCH"))) {
                            return isTablet ? maxSpan : 3;
                        }
                    }
                }

                return 1;
            }
        });

        // The saved state is handed to the new manager before it is attached, carrying the scroll
        // position over from the previous manager.
        if (listState != null) {
            gridLayoutManager.onRestoreInstanceState(listState);
        }
        listView.setLayoutManager(gridLayoutManager);

        // Cleared after the manager is set. Callers that need spacing add it again afterwards, as
        // setupList does.
        clearItemDecorations();
    }

    /**
     * Height of the top bar area in pixels: 98 dp in landscape and 106 dp otherwise, including
     * while the orientation is still unknown.
     */
    public int getTopOffset() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? DensityUtils.dpToPx(appContext, 98) : DensityUtils.dpToPx(appContext, 106);
    }

    /**
     * Called when a load ends. It drops all pending counts at once and only stops the spinner if
     * it is still showing, since onRefresh may already have stopped it.
     */
    public final void hideRefreshing() {
        pendingRefreshes = 0;
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * One grid row. Structural rows use the types _HEADER, _SEARCH and _GROUP, and content rows
     * carry a module type such as Feed. The fields are public and are changed in place by the tap
     * handler and by SubscribeTask.
     */
    public class ListItem {
        public String title;
        public String subtitle;
        public String statusLabel;
        public Long moduleId;
        public String guid;
        public String link;
        public String icon;
        /**
         * Decides how the row spans in the grid and whether it reacts to a long press.
         */
        public String type;
        public ArrayList<String> images;
        /**
         * Set on the row that ends a group of modules, on the last module row, and from the start
         * on sticky modules.
         */
        public boolean showDivider;
        /**
         * Whether the feed or module is subscribed; a tap flips it before the database write.
         */
        public boolean isAdded = false;
        public boolean isRtl = false;
        public boolean isMagazine = false;

        public ListItem(String title, String subtitle, String statusLabel, String type, Long moduleId,
                        String icon, String guid, boolean showDivider, ArrayList<String> images, boolean isAdded, boolean isRtl, String link, String previewLink, boolean isMagazine) {
            this.title = title;
            this.subtitle = subtitle;
            this.statusLabel = statusLabel;
            this.icon = icon;
            this.showDivider = showDivider;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.isAdded = isAdded;
            this.isRtl = isRtl;
            // The link field is filled from previewLink, which callers set to the feed address;
            // the separate link argument is not stored. SubscribeTask saves this value as a new
            // feed's link, and the long press passes it on as PreviewLink.
            this.link = previewLink;
            this.isMagazine = isMagazine;
        }
    }

    /**
     * Loads all rows for one query. onPreExecute shows the spinner, doInBackground reads the
     * database, runs the searches and builds the list, and onPostExecute hands the list to the
     * fragment.
     */
    public class LoadTask extends BackgroundTask<Void, Void, Void> {
        public String query = null;
        /**
         * Shadows the fragment's items field. doInBackground fills this list, and onPostExecute
         * copies it to the fragment on the main thread, so the grid only reads a list once it is
         * complete.
         */
        public List<ListItem> items;

        public LoadTask(String query) {
            this.query = query;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshing();

            // if there is no list adapter, then set adapter to list
            if (listView.getAdapter() == null && adapter != null) {
                // If an adapter exists but is not attached, it is attached, and a grid is built
                // when none exists, so the current rows stay visible while loading.
                listView.setAdapter(adapter);

                if (listView.getLayoutManager() == null) {
                    setupGridLayout();
                }
            }
        }

        /**
         * Returns nothing; its results are the task's items list and the fragment's modules and
         * feedsByModuleId fields. Each search stage has its own try, so one failing search does
         * not stop the rest.
         */
        @Override
        public Void doInBackground(Void... voids) {
            try {
                List<ListItem> feedItems = new ArrayList<>();
                List<ListItem> groupItems = new ArrayList<>();
                List<Module> all = appContext.databaseManager.getModules();
                List<Feed> feeds = appContext.databaseManager.getFeeds();

                // Reused across loads and cleared rather than replaced; it is filled on this
                // background thread.
                if (feedsByModuleId == null) {
                    feedsByModuleId = new Hashtable<>();
                } else {
                    feedsByModuleId.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        // When several feeds share a module id, the last one read wins.
                        feedsByModuleId.put(feed.getModuleId(), feed);
                    }
                }

                // Stored modules keyed by guid. Search results are matched through HashUtils.hash
                // of their feed address, which is also the guid SubscribeTask gives the modules it
                // creates, so a result that is already subscribed shows as added.
                final Hashtable<String, Module> moduleGuidHashTable = new Hashtable<String, Module>();
                for (Module module : all) {
                    moduleGuidHashTable.put(module.getGuid(), module);
                }

                //check if keyword is in blocked list
                boolean isFiltered =
                        !TextUtils.isEmpty(query) && !TextUtils.isEmpty(appContext.metadata.MetadataSetting.SearchKeywordFilter) && new ArrayList<>(Arrays.asList(appContext.metadata.MetadataSetting.SearchKeywordFilter.toLowerCase().split(";"))).contains(query.trim().toLowerCase());

                // isFiltered is true when the trimmed, lower-cased query equals one of the
                // semicolon-separated entries of SearchKeywordFilter, also lower-cased; the
                // entries themselves are not trimmed. For example, a filter of cats;dogs and the
                // query " Dogs " give dogs, a match, so all three remote lookups are skipped and
                // only stored modules are listed.
                if (!isFiltered) {
                    try {
                        // Search type B or F enables the Feedly search; an empty query never
                        // triggers it.
                        if (!TextUtils.isEmpty(query) && (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("F"))) {
                            // The base address can be overridden by the wellaren.feedly.url system
                            // property, and a new Retrofit client is built on every load.
                            FeedlyService service = new Retrofit.Builder()
                                    .baseUrl(System.getProperty("wellaren.feedly.url", "https://cloud.feedly.com"))
                                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                    .build()
                                    .create(FeedlyService.class);
                            // execute blocks this background thread until the response arrives;
                            // the second argument is passed as the string 1000.
                            Response<FeedlySearchResponse> response = service.search(query.trim(), "1000").execute();

                            if (response != null && response.body() != null && response.body().getResults() != null && response.body().getResults().size() > 0) {
                                List<FeedlySearchResult> searchResults = response.body().getResults();
                                // Sorted by FeedlySearchResult's own ordering, so the rows follow
                                // that order.
                                Collections.sort(searchResults);

                                for (FeedlySearchResult result : searchResults) {
                                    // Feedly ids put feed/ in front of the address, and that
                                    // prefix is removed, so feed/X becomes X. X is then hashed to
                                    // form the row's guid.
                                    String feedGuid = result.getFeedId().startsWith("feed/") ? result.getFeedId().substring(5) : result.getFeedId();
                                    String feedGuidHash = HashUtils.hash(feedGuid);
                                    Module module = moduleGuidHashTable.containsKey(feedGuidHash) ? moduleGuidHashTable.get(feedGuidHash) : null;
                                    // A result counts as added only when a stored module with that
                                    // guid exists and is flagged added.
                                    boolean isModuleAdded = module != null && module.getIsAdded();

                                    try {
                                        // set image list
                                        ArrayList<String> images = new ArrayList<String>();
                                        // The first non-empty value among the visual, icon and
                                        // cover URLs is used, and the bundled feed icon is always
                                        // appended as a fallback, so the list has one or two
                                        // entries.
                                        if (!TextUtils.isEmpty(result.getVisualUrl())) {
                                            images.add(result.getVisualUrl());
                                        } else if (!TextUtils.isEmpty(result.getIconUrl())) {
                                            images.add(result.getIconUrl());
                                        } else if (!TextUtils.isEmpty(result.getCoverUrl())) {
                                            images.add(result.getCoverUrl());
                                        }

                                        // add default icons
                                        images.add("asset:///launcher/feed.webp");

                                        // The title is HTML-decoded with line breaks removed, and
                                        // the subtitle is the subscriber count or null. Without a
                                        // stored module, the address's hashCode serves as the
                                        // module id so the row can be tapped. RTL is taken from
                                        // direction:rtl in the raw title, and previewLink receives
                                        // the address.
                                        feedItems.add(new ListItem(Html.fromHtml(result.getTitle()).toString().replaceAll("(\\r|\\n)", ""), result.getSubscribers() == null ? null : result.getSubscribers().toString(),
                                                "+", "Feed", module == null ? Long.valueOf(feedGuid.hashCode()) : module.getModuleId(), "feed.webp", feedGuidHash, false, images, isModuleAdded, result.getTitle().contains("direction:rtl"), result.getWebsite(), feedGuid, false));
                                    } catch (Exception ex) {
                                        // A bad result is logged and skipped; the other results
                                        // still become rows.
                                        ErrorLogger.log(ex);
                                    }
                                }

                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    // Runs for any search type whenever no Feedly rows were produced, but
                    // feedItems is only displayed when the type is B or F.
                    try {
                        // if we didn't find any feedly results and search query is url, then check if the url is feed
                        if (feedItems.size() == 0 && query != null && (query.startsWith("http://") || query.startsWith("https://"))) {

                            Feed feed = new Feed();
                            feed.setLink(query);

                            FeedParseResult parseResult = null;

                            // 1- RSS
                            parseResult = new RssFeedParser(appContext).parse(feed);
                            // The parsers are tried in turn: RSS, then Atom, then RDF. A later one
                            // runs only when the previous one returned null or Failed, and the
                            // successful parser's feed is tagged with its format.
                            if (parseResult != null && parseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            // 2- ATOM
                            if (parseResult == null || parseResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
                                parseResult = new AtomFeedParser(appContext).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            // 3- RDF
                            if (parseResult == null || parseResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
                                parseResult = new RdfFeedParser(appContext).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // if we found a feed result then add it with current query
                            if (parseResult != null && parseResult.getStatus() == FeedParseResult.ParseStatus.Success) {
                                ArrayList<String> images = appContext.getImages(null, parseResult.getFeed(), ImageLocation.Launcher);
                                // Falls back to the query itself when the parsed feed has no
                                // title.
                                String title = parseResult == null || parseResult.getFeed() == null || parseResult.getFeed().getTitle() == null ? query : parseResult.getFeed().getTitle();
                                // The query URL itself is hashed, so subscribing to it produces a
                                // module guid that a repeat of this search will match.
                                String hash = HashUtils.hash(query);
                                Module module = moduleGuidHashTable.containsKey(hash) ? moduleGuidHashTable.get(hash) : null;
                                boolean isModuleAdded = module != null && module.getIsAdded();

                                feedItems.add(new ListItem(title, null, "+", "Feed", module == null ? Long.valueOf(query.hashCode()) : module.getModuleId(), "feed.webp", hash, false, images, isModuleAdded, query.contains("direction:rtl"), feed.getWebLink(), query, false));
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        // Search type B or P enables the iTunes podcast search; the base address
                        // can be overridden by the wellaren.itunes.url system property.
                        if (!TextUtils.isEmpty(query) && (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("P"))) {
                            ITunesService itunesService = new Retrofit.Builder()
                                    .baseUrl(System.getProperty("wellaren.itunes.url", "https://itunes.apple.com"))
                                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                    .build()
                                    .create(ITunesService.class);

                            // The first argument is the fixed string podcast, and the call blocks
                            // this background thread.
                            Response<ITunesSearchResponse> response = itunesService.search("podcast", query.trim()).execute();

                            if (response != null && response.body().getResults() != null && response.body().getResults().size() > 0) {
                                for (ITunesSearchResult result : response.body().getResults()) {
                                    String hash = HashUtils.hash(result.getFeedUrl());

                                    Module module = moduleGuidHashTable.containsKey(hash) ? moduleGuidHashTable.get(hash) : null;
                                    boolean isModuleAdded = module != null && module.getIsAdded();

                                    // Takes the largest artwork available, trying 600, 100, 60 and
                                    // 30 in that order. If all four are null, the first image
                                    // entry is null and the default icon follows it.
                                    String artworkUrl = result.getArtworkUrl600();
                                    if (artworkUrl == null) {
                                        artworkUrl = result.getArtworkUrl100();
                                    }
                                    if (artworkUrl == null) {
                                        artworkUrl = result.getArtworkUrl60();
                                    }
                                    if (artworkUrl == null) {
                                        artworkUrl = result.getArtworkUrl30();
                                    }

                                    // set image list
                                    ArrayList<String> images = new ArrayList<String>();
                                    images.add(artworkUrl);
                                    images.add("asset:///launcher/feed.webp");

                                    // Podcast rows are built with isMagazine true, which makes
                                    // SubscribeTask give the new module the CARD_MAGAZINE_X2
                                    // layout. previewLink is the podcast's feed URL, and RTL is
                                    // always off.
                                    groupItems.add(new ListItem(result.getCollectionName(), null, "+", "Feed", module == null ? Long.valueOf(result.getFeedUrl().hashCode()) : module.getModuleId(), "feed.webp", hash, false, images, isModuleAdded, false, null, result.getFeedUrl(), true));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                } // end if

                // organize list items
                List<Module> otherModules = new ArrayList<Module>();
                // Stored modules are sorted into feeds, feed groups, forums and everything else,
                // keeping database order within each bucket.
                List<Module> feedModules = new ArrayList<Module>();
                List<Module> groupModules = new ArrayList<Module>();
                List<Module> placeholderModules = new ArrayList<Module>();
                List<Module> forumModules = new ArrayList<Module>();
                List<Module> featuredModules = new ArrayList<Module>();
                List<Module> addedModules = new ArrayList<Module>();
                for (Module module : all) {
                    if (module.getType().equals("Feed")) {
                        feedModules.add(module);
                    } else if (module.getType().equals("FeedGroup")) {
                        groupModules.add(module);
                    } else if (module.getType().equals("Forum")) {
                        forumModules.add(module);
                    } else {
                        otherModules.add(module);
                    }
                }

                // insert single feeds placeholder
                modules = new ArrayList<Module>();
                // Walks the remaining modules in order. A Placeholder whose guid matches
                // ExploreFeedModuleGuid is replaced by all feed groups and then all feeds, and one
                // matching ExploreForumModuleGuid by all forums, each taking the placeholder's
                // group name. Placeholders themselves are never listed.
                for (Module module : otherModules) {
                    if (module.getType().equals("Placeholder")) {
                        if (appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                            for (Module m : groupModules) {
                                m.setGroupName(module.getGroupName());
                                modules.add(m);
                            }
                            // Cleared so the prepend steps below do not add these modules a second
                            // time.
                            groupModules.clear();

                            for (Module m : feedModules) {
                                m.setGroupName(module.getGroupName());
                                modules.add(m);
                            }
                            feedModules.clear();

                            // clear placeholder since we already added feed modules
                            placeholderModules.clear();
                        }
                        if (appContext.metadata.MetadataSetting.ExploreForumModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                            for (Module m : forumModules) {
                                m.setGroupName(module.getGroupName());
                                modules.add(m);
                            }
                            forumModules.clear();
                        }
                    } else {
                        // Only non-placeholder modules created by the user are left out here;
                        // user-created feeds sit in the feed bucket and can still appear.
                        if (!module.getIsCreatedByUser())
                            modules.add(module);
                    }
                }

                // insert group feeds
                if (groupModules.size() > 0) {
                    // Any groups, feeds or forums not placed by a placeholder are inserted at the
                    // front, each insert going before the previous one. The final order is
                    // therefore forums, feeds, groups, then the rest: with a leftover group G,
                    // feed F and forum R, the list starts R, F, G.
                    modules.addAll(0, groupModules);
                    groupModules.clear();
                }

                // insert single feeds
                if (feedModules.size() > 0) {
                    modules.addAll(0, feedModules);
                    feedModules.clear();
                }

                // insert forums
                if (forumModules.size() > 0) {
                    modules.addAll(0, forumModules);
                    forumModules.clear();
                }

                // move sticky and not added modules on top, added modules after them
                for (Module module : modules) {
                    // A stable split: sticky modules and modules not yet added keep their order at
                    // the top, and added modules follow in their own order.
                    if (module.getIsStickyOnTop()) {
                        featuredModules.add(module);
                    } else {
                        if (!module.getIsAdded()) {
                            featuredModules.add(module);
                        } else {
                            addedModules.add(module);
                        }
                    }
                }
                modules.clear();
                modules.addAll(featuredModules);
                modules.addAll(addedModules);

                // add title items
                items = new ArrayList<ListItem>();
                // A blank full-width _HEADER row always comes first.
                items.add(new ListItem("", null, null, "_HEADER", null, null, "_HEADER", false, null, false, false, null, null, false));

                // Search type D hides the search row; every other type shows it.
                if (!appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("D")) {
                    items.add(new ListItem("", null, null, "_SEARCH", null, null, "_SEARCH", false, null, false, false, null, null, false));
                }

                // The podcast section appears only for types B and P. With no results it shows a
                // heading with the empty text when a query was given, and nothing at all when the
                // query is empty.
                if (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("P")) {
                    if (groupItems.size() > 0) {
                        items.add(new ListItem(appContext.getResources().getString(R.string.podcasts), null, "", "_GROUP", null, null, appContext.getResources().getString(R.string.podcasts), false, null, false, false, null, null, false));
                        items.addAll(groupItems);
                    } else {
                        if (!TextUtils.isEmpty(query)) {
                            items.add(new ListItem(appContext.getResources().getString(R.string.podcasts) + " - " + getString(R.string.explore_empty), null, "", "_GROUP", null, null, appContext.getResources().getString(R.string.podcasts), false, null, false, false, null, null, false));
                        }
                    }
                }

                // The Feedly section follows the same pattern for types B and F and comes after
                // the podcasts.
                if (appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("B") || appContext.metadata.MetadataSetting.ExploreFeedSearchType.equals("F")) {
                    if (feedItems.size() > 0) {
                        items.add(new ListItem(appContext.getResources().getString(R.string.explore_search_feedly), null, "", "_GROUP", null, null, appContext.getResources().getString(R.string.explore_search_feedly), false, null, false, false, null, null, false));
                        items.addAll(feedItems);
                    } else {
                        if (!TextUtils.isEmpty(query)) {
                            items.add(new ListItem(appContext.getResources().getString(R.string.explore_search_feedly) + " - " + getString(R.string.explore_empty), null, "", "_GROUP", null, null, appContext.getResources().getString(R.string.podcasts), false, null, false, false, null, null, false));
                        }
                    }
                }

                // The modules heading is always added, even when no module rows follow it.
                items.add(new ListItem(appContext.getResources().getString(R.string.explore_modules), null, "", "_GROUP", null, null, "_GROUP", false, null, false, false, null, null, false));

                // create module items
                if (modules != null && modules.size() > 0) {
                    // The divider check also needs a previous row, so the first module that is
                    // shown never sets one.
                    String lastGroupName = modules.get(0).getGroupName();
                    ListItem lastListItem = null;
                    for (int i = 0; i < modules.size(); ++i) {
                        Module module = modules.get(i);
                        String moduleType = module.getType();
                        // Utility types, plain dividers and modules not marked explorable are
                        // skipped and do not affect the group-name tracking.
                        if (moduleType.equals("GroupDivider") ||
                                moduleType.equals("Settings") ||
                                moduleType.equals("Downloads") ||
                                moduleType.equals("Themes") ||
                                moduleType.equals("Sync") ||
                                moduleType.equals("Home")) {
                            continue;
                        } else if (moduleType.equals("Divider")) {
                            continue;
                        } else if (!module.getIsExplorable()) {
                            continue;
                        } else {
                            String tempGroupName = module.getGroupName();

                            // compared against the group of the previous module
                            if (tempGroupName != null && tempGroupName.trim().length() > 0 && lastGroupName != null && lastGroupName.trim().length() > 0 && !tempGroupName.equals(lastGroupName) && lastListItem != null) {
                                // When two consecutive shown modules have different non-blank
                                // group names, the earlier row gets a divider. For example, groups
                                // A, A, B mark the second A row.
                                lastListItem.showDivider = true;
                            }
                            // Updated even when the name is blank, so a row that follows a
                            // blank-group row never sets a divider from this comparison.
                            lastGroupName = tempGroupName;

                            // Missing icons get a default by module type, with feed.webp for any
                            // type not listed, and existing .png names are switched to the .webp
                            // asset name. These changes are made on the module objects themselves.
                            if (module.getIcon() == null) {
                                //set default icons
                                if (module.getType().equals("Feed")) {
                                    module.setIcon("feed.webp");
                                } else if (module.getType().equals("Downloads")) {
                                    module.setIcon("download.webp");
                                } else if (module.getType().equals("Sync")) {
                                    module.setIcon("sync_now.webp");
                                } else if (module.getType().equals("Themes")) {
                                    module.setIcon("switch_theme.webp");
                                } else if (module.getType().equals("Settings")) {
                                    module.setIcon("settings.webp");
                                } else if (module.getType().equals("Explore")) {
                                    module.setIcon("explore.webp");
                                } else if (module.getType().equals("Media")) {
                                    module.setIcon("media_player.webp");
                                } else if (module.getType().equals("Local.Video")) {
                                    module.setIcon("video.webp");
                                } else if (module.getType().equals("Local.Audio")) {
                                    module.setIcon("audio.webp");
                                } else if (module.getType().equals("Local.Image")) {
                                    module.setIcon("image.webp");
                                } else {
                                    module.setIcon("feed.webp");
                                }
                            } else {
                                if (module.getIcon().endsWith(".png")) {
                                    module.setIcon(module.getIcon().replace(".png", ".webp"));
                                }
                            }

                            // feedsByModuleId.get returns null for a module without a stored feed,
                            // and getImages receives that null.
                            Feed feed = feedsByModuleId.get(module.getModuleId());
                            ArrayList<String> images = appContext.getImages(module, feed, ImageLocation.Launcher); // set image list

                            String moduleName = ModuleNames.getDisplayName(appContext, module.getName());
                            // The display name goes through ModuleNames, sticky modules start with
                            // showDivider true, and the row's added flag mirrors the module's.
                            lastListItem = new ListItem(moduleName, null, module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), module.getIsStickyOnTop(), images, module.getIsAdded(), false, null, null, false);
                            items.add(lastListItem);
                        }
                    }

                    // The last module row always ends with a divider.
                    if (lastListItem != null) {
                        lastListItem.showDivider = true;
                    }
                }

                // add footer
                items.add(new ListItem("", null, null, "_HEADER", null, null, "_HEADER", false, null, false, false, null, null, false));
            } catch (Exception ex) {
                // On any failure the task's items keeps whatever was built so far, or null if the
                // list was not yet created, and onPostExecute still hands that on.
                ErrorLogger.log(ex);
            }
            return null;
        }

        /**
         * Runs on the main thread after the background work. It does nothing if the fragment is no
         * longer attached, in which case loadTask keeps pointing at this finished task.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!ExploreChannelFragment.this.isAdded())
                return;

            try {
                hideRefreshing();

                // Assigned before setupList, because a grid built there reads this field in its
                // span lookup.
                ExploreChannelFragment.this.items = items;

                // setupList creates the adapter on the first load, and setItems then fills it with
                // the new rows.
                setupList(false);
                if (adapter != null) {
                    adapter.setItems(items);
                }

                // Clearing the field lets onResume, onRefresh and onActivityCreated start the next
                // load.
                loadTask = null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Writes a tapped row's new added state to the database. An existing module with the row's
     * guid is flagged added or not added; otherwise, when adding only, a new user module and feed
     * are created. Removing a row that has no stored module does nothing.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, Void> {
        public ListItem item;
        public Module module;

        public SubscribeTask(ListItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Looks up by the row's guid, which for search results is the address hash; only the
            // first match is changed.
            List<Module> modules = appContext.databaseManager.getModulesByGuid(item.guid);
            if (modules.size() > 0) {
                module = modules.get(0);

                // Adding and removing use the same call, passing the row's flag.
                appContext.databaseManager.setModuleAdded(module.getModuleId(), item.isAdded);
            } else {
                if (item.isAdded) {
                    module = new Module();
                    module.setType("Feed");
                    module.setName(item.title);
                    // Marked as user-created in the CreatedByUser group. As type Feed it lands in
                    // LoadTask's feed bucket, and its guid lets later searches show the result as
                    // added.
                    module.setGroupName("CreatedByUser");
                    module.setSortOrder(0);
                    module.setGuid(item.guid);
                    module.setIcon(item.icon);
                    module.setIsCheckable(true);
                    module.setIsExplorable(true);
                    module.setIsAdded(true);
                    module.setIsCreatedByUser(true);
                    if (item.isMagazine) {
                        module.setLayout("CARD_MAGAZINE_X2");
                    }
                    // The feed below takes the module id read after this insert, so the module has
                    // to be inserted first.
                    appContext.databaseManager.insertModule(module);

                    Feed feed = new Feed();
                    feed.setIsCreatedByUser(true);
                    feed.setGuid(item.guid);
                    feed.setLink(item.link);
                    feed.setModuleId(module.getModuleId());
                    feed.setTitle(item.title);
                    feed.setIsTextRTL(item.isRtl);
                    feed.setIsOpenLinkExtBrowser(true);
                    // The first image becomes the favicon: the result's picture, or the default
                    // icon when the result had none. For a podcast without artwork this entry is
                    // null.
                    if (item.images != null && item.images.size() > 0) {
                        feed.setFavIcon(item.images.get(0));
                    }
                    appContext.databaseManager.insertFeed(feed);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (module != null) {
                // The tile now stands for the stored module, not the search result's placeholder id.
                item.moduleId = module.getModuleId();
                // Only Feed modules are passed to the navigation manager with true; other types
                // just get their id updated on the row.
                if (module.getType().equals("Feed")) {
                    appContext.navigationManager.updateModule(module.getModuleId(), true);
                }
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
