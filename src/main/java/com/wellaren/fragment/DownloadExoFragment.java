/*
 * Lists the tracked ExoPlayer downloads of one module in a grid. onViewCreated reads the ModuleId
 * argument and starts LoadDownloadsTask, which loads the module and a fresh download list off the
 * UI thread. Its onPostExecute then sets the action bar title and creates or attaches the adapter.
 * onActivityCreated wires up the list, pull-to-refresh and back arrow, and a later orientation
 * change rebuilds the grid while keeping its scroll position. Search text is passed to the adapter
 * as a query, and scroll gestures hide or show the toolbar and media controls.
 */
package com.wellaren.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.exoplayer.ExoDownLoadManger;
import com.wellaren.fragment.adapter.ExoDownloadAdapter;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.wellaren.R;

import app.core.base.BackPressHandler;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import app.core.helper.ModuleNames;
import app.core.helper.ActivityHelper;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.ui.click.ItemClickHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadExoFragment extends Fragment implements ObservableScrollViewCallbacks, BackPressHandler, SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener {

    public ApplicationContext appContext;
    /**
     * Both fields are set in onCreate; the unchecked cast there means the host activity must be a
     * MainActivity.
     */
    public MainActivity activity;
    /**
     * Loaded by LoadDownloadsTask from moduleId. While it is null, onPostExecute leaves the action
     * bar title unchanged.
     */
    public com.wellaren.data.Module module;
    public long moduleId;
    /**
     * Replaced as a whole on each LoadDownloadsTask run. The grid's span lookup reads it, and a
     * null entry there takes a full row.
     */
    public ArrayList<Download> downloads = new ArrayList<Download>();
    /**
     * Both flags are written in onSaveInstanceState and read back in onActivityCreated, so they
     * survive recreation.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Stays -1 until onActivityCreated records the real orientation; onConfigurationChanged
     * compares each new orientation against this value.
     */
    public int orientation = -1;

    public ObservableRecyclerView recyclerView;
    public ExoDownloadAdapter adapter;
    /**
     * Scroll state of the previous layout manager. setupAdapter(true) captures it and
     * setupLayoutManager restores it into the new manager.
     */
    public Parcelable listState;
    /**
     * True when the current screen width is at least 600 dp; recomputed each time the layout
     * manager is built.
     */
    public boolean isTablet;
    public MenuItem searchMenuItem = null;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public SearchView searchView;

    /**
     * CALLBACKS
     **/

    public static interface FragmentCallbacks {
    }

    /**
     * Must run after searchView is assigned, as onCreateOptionsMenu does. Searchable info comes
     * from the hosting activity's component. When there is no search service, the view gets no
     * searchable info but still reports text changes to this fragment.
     */
    public final void setupSearchView() {
        // layout direction
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // monitor search query
        final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Builds the layout manager when it is missing or when refresh asks for it. The adapter is
     * created only once, over a copy of downloads as it is at that moment. Its last argument tells
     * the adapter whether the parent is a HomeTabFragment. A detached fragment returns early
     * because the layout code needs the activity.
     */
    public final void setupAdapter(boolean refresh) {
        if (getActivity() == null) {
            return;
        }
        // Saving the state before the rebuild lets setupLayoutManager put the new manager back at
        // the same scroll position.
        if (refresh) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }
        if (recyclerView.getLayoutManager() == null || refresh) {
            setupLayoutManager();
        }

        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {
                adapter = new ExoDownloadAdapter(appContext, new ArrayList<>(downloads), R.layout.exo_download_list_item, getParentFragment() != null && getParentFragment() instanceof HomeTabFragment);
            }
            // The adapter is attached only when the list has none, so repeated calls do not reset
            // it.
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any failure in the setup below is logged, and the steps after it are skipped.
        try {
            RelativeLayout homeTabBar = getActivity().findViewById(R.id.hometab_bar);

            // The tab hosts show their tabs on that bar.
            if (getParentFragment() instanceof HomeTabFragment || getParentFragment() instanceof DownloadTabFragment) {
                homeTabBar.setVisibility(View.VISIBLE);
            } else {
                homeTabBar.setVisibility(View.GONE);
            }

            View v = getView();
            recyclerView = v.findViewById(R.id.exo_listview);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            setupItemListeners();
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            swipeRefreshLayout = v.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setOnRefreshListener(this);
            // Set colors
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // The refresh spinner starts below the first header height plus the action bar and
            // ends below the second header height plus the same bar. For example, headers of 200
            // and 260 px with a 168 px bar give 368 and 428 px.
            int appBarHeight = getResources().getDimensionPixelSize(R.dimen.bpv_album_header_height);
            int appBarHeight2 = getResources().getDimensionPixelSize(R.dimen.bpv_album_header_height2);
            int headerSize = getActionBarHeight();
            swipeRefreshLayout.setProgressViewOffset(false, appBarHeight + headerSize, appBarHeight2 + headerSize);
            swipeRefreshLayout.setSwipeableChildren(R.id.exo_listview);

            // An up arrow is set only when fragments are on the back stack. When the bar's
            // contrast color is black, the dark grey arrow is used, otherwise the plain one.
            // Right-to-left layouts on API 17 and later get the mirrored drawable.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.BLACK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                        // rtl
                        supportActionBar.setHomeAsUpIndicator(R.drawable.back_arrow_darkgrey_rtl);
                    } else {
                        supportActionBar.setHomeAsUpIndicator(R.drawable.back_arrow_darkgrey);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                        // rtl
                        supportActionBar.setHomeAsUpIndicator(R.drawable.back_arrow_rtl);
                    } else {
                        supportActionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
                    }
                }
            }
            // Each flag is restored only when its key was saved, so a first start keeps the field
            // defaults.
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            setupPlaceholder();

            // Recorded last, so a setup failure above leaves orientation at -1. The next
            // configuration change then always tries to rebuild the grid.
            orientation = getActivity().getResources().getConfiguration().orientation;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * The cast only checks that the host implements FragmentCallbacks; the result is not kept. A
     * host without it makes attaching throw a ClassCastException whose message includes the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            FragmentCallbacks mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The configuration is reapplied to the activity first. The grid is rebuilt, with its
        // scroll state saved, only when the orientation actually differs from the recorded one.
        try {
            ActivityHelper.applyConfiguration(getActivity());
            // Checks the orientation of the screen
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                setupAdapter(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is cast without a check, so a host that is not a MainActivity throws here.
        // setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.goto_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.search);
            // Search mode 1 makes the search item visible; other modes keep the visibility the
            // menu resource gives it. In mode 2, onResume shows the search message bar instead.
            if (appContext.preferences.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // A white contrast color tints the search icon white; any other value tints it dark.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.ic_search);
                MenuUtils.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.ic_search);
                MenuUtils.tint(appContext, searchMenuItem, R.color.icon_tint_dark);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.exo_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaching the adapter makes the list remove and recycle its item views when the
                // fragment is destroyed.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            // The search item starts the activity's search, but the fragment returns super's
            // result, so the item is not reported as handled here.
            getActivity().onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the app as not in the foreground; nothing in this class sets it back to true.
        appContext.isForeground = false;
    }

    @Override
    public void onRefresh() {
        // Nothing is reloaded here; the spinner is only stopped again after 1000 ms.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefreshLayout(DownloadExoFragment.this).setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the app bar is expanded and a hidden toolbar is shown again, so this
        // screen never starts with the bars hidden.
        setMenuVisibility(true);
        AppBarLayout appBar = getActivity().findViewById(R.id.main_appbar);
        appBar.setExpanded(true);

        if (!activity.isToolbarVisible()) {
            activity.showToolbar(null);
        }

        TextView searchMessage = getActivity().findViewById(R.id.search_message);
        // Tapping the message expands the search action view, which relies on onCreateOptionsMenu
        // having set searchMenuItem first.
        searchMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchMenuItem.expandActionView();
            }
        });

        // Search mode 2 shows the message bar; any other mode hides it.
        if (appContext.preferences.getSearchMode() == 2) {
            searchMessage.setVisibility(View.VISIBLE);
        } else {
            searchMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the same ones onActivityCreated checks for and reads back.
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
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
        super.onViewCreated(view, savedInstanceState);

        // The caller must pass a long under ModuleId in the arguments. Without that key,
        // Bundle.getLong yields 0, and with no arguments at all this line throws.
        moduleId = getArguments().getLong("ModuleId");

        // A new load starts each time the view is created.
        new LoadDownloadsTask().execute();
    }

    // ----------------------------------------------------------------------------------
    // ON ITEM CLICK
    // ----------------------------------------------------------------------------------

    public final void setupItemListeners() {
        // Clicks and long clicks are reported by position. The long-click lambda returns true to
        // mark the long press as handled.
        ItemClickHelper.from(recyclerView).setItemClickListener((view, position, itemView) -> onItemClick(position));
        ItemClickHelper.from(recyclerView).setItemLongClickListener((view, position, itemView) -> {
            onItemLongClick(position);
            return true;
        });
    }

    public final void onItemClick(int position) {

    }

    public final void onItemLongClick(int position) {

    }

    public final void clearItemDecorations() {
        // Removes index 0 until none are left, since each removal shifts the remaining decorations
        // down.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Chooses 3 columns, or 6 when the current width is at least 600 dp. For example, 1080 px at
     * density 2.625 is about 411 dp and gets 3, while the same screen turned to 2340 px is about
     * 891 dp and gets 6.
     */
    public final void setupLayoutManager() {
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        // retrieve screen width in DP
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        isTablet = dpWidth >= 600;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, isTablet ? 6 : 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // A null entry at a valid position fills the whole row; every other position,
                // including one out of range, takes one column.
                if (downloads != null && i >= 0 && i < downloads.size() && downloads.get(i) == null) {
                    return isTablet ? 6 : 3;
                }
                return 1;
            }
        });

        // Restored before the manager is attached, so the list opens at the scroll position saved
        // in setupAdapter.
        if (listState != null) {
            gridLayoutManager.onRestoreInstanceState(listState);
        }
        recyclerView.setLayoutManager(gridLayoutManager);

        // Runs after the new manager is set, removing any decorations left from an earlier setup.
        clearItemDecorations();
    }

    /**
     * Reads the theme's actionBarSize in pixels, or -1 when it has no value. When the parent is a
     * HomeTabFragment, it adds 50 dp converted by DensityUtils.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{androidx.appcompat.R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int headerSize = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return (getParentFragment() != null && getParentFragment() instanceof HomeTabFragment) ? headerSize + DensityUtils.dpToPx(getContext(), 50.0F) : headerSize;

    }

    public final void setupPlaceholder() {

    }

    // ----------------------------------------------------------------------------------
    // OBSERVABLE SCROLLVIEW
    // ----------------------------------------------------------------------------------

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Only UP and DOWN act, and each acts only when the toolbar is not already in the wanted
        // state, so repeated gestures do not hide or show twice. The media controls follow the
        // toolbar, and other scroll states change nothing.
        if (scrollState == ScrollState.UP) {
            // hide ActionBar & TabHost
            if (activity.isToolbarVisible()) {
                activity.hideToolbar(null);
                appContext.mediaManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            // show ActionBar & TabHost
            if (!activity.isToolbarVisible()) {
                activity.showToolbar(null);
                appContext.mediaManager.show();
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // ASYNCTASK
    // ----------------------------------------------------------------------------------

    public class LoadDownloadsTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread. If a step throws, the error is logged, and any field not yet
         * assigned keeps its earlier value.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                module = appContext.databaseManager.getModule(moduleId);

                // The tracker's map is keyed by download Uri. The list order follows the map's
                // iteration order, which a HashMap does not define.
                HashMap<Uri, Download> hashMap = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
                // Each run fills a new list and only then hands it over, so running the task again
                // adds no item twice and the UI thread never reads a list that is being filled.
                ArrayList<Download> loaded = new ArrayList<Download>();
                for (Map.Entry<Uri, Download> entry : hashMap.entrySet()) {
                    loaded.add(entry.getValue());
                }
                downloads = loaded;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fragment may have been removed while the task ran; in that case nothing below
            // touches the UI.
            if (!isAdded()) {
                return;
            }
            ActionBar supportActionBar = getMainActivity(DownloadExoFragment.this).getSupportActionBar();
            // If the module lookup failed, module is null and the bar keeps its title.
            if (module != null) {
                SpannableString title = new SpannableString(ModuleNames.getDisplayName(appContext, module.getName()));
                // The whole title is colored with the color that contrasts with the parsed action
                // bar background.
                title.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                supportActionBar.setTitle(title);
            }
            // refresh false keeps the current layout manager, so the adapter is only created here
            // on the first completed load.
            updateAdapter(DownloadExoFragment.this, false);

        }
    }

    /**
     * Static accessors over the fragment's fields; they return and store the same objects, without
     * copying.
     */
    public static MainActivity getMainActivity(DownloadExoFragment fragment) {
        return fragment.activity;
    }

    public static com.wellaren.data.Module getModule(DownloadExoFragment fragment) {
        return fragment.module;
    }

    public static com.wellaren.data.Module setModule(DownloadExoFragment fragment, com.wellaren.data.Module module) {
        fragment.module = module;
        return module;
    }

    public static long getModuleId(DownloadExoFragment fragment) {
        return fragment.moduleId;
    }

    public static ArrayList getDownloads(DownloadExoFragment fragment) {
        return fragment.downloads;
    }

    public static ArrayList setDownloads(DownloadExoFragment fragment, ArrayList downloads) {
        fragment.downloads = downloads;
        return downloads;
    }

    public static void updateAdapter(DownloadExoFragment fragment, boolean refresh) {
        fragment.setupAdapter(refresh);
    }

    public static boolean isTablet(DownloadExoFragment fragment) {
        return fragment.isTablet;
    }

    public static MultiSwipeRefreshLayout getSwipeRefreshLayout(DownloadExoFragment fragment) {
        return fragment.swipeRefreshLayout;
    }

    /**
     * Returning false leaves the back press to the host.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    /**
     * Returning false lets the SearchView run its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change is passed to the adapter as its query; before an adapter exists, the text is
        // ignored.
        if (adapter != null)
            adapter.setQuery(newText);
        return false;
    }

    /**
     * Returning false here and in onSuggestionClick leaves suggestion handling to the SearchView.
     */
    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    /**
     * Returning false lets the SearchView clear and collapse as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

}
