/*
 * Shows an editable list of modules on an explore tab, built from the module and feed records in
 * the app database. onResume starts LoadChannelsTask, which reads modules and feeds off the UI
 * thread, drops some module types, fills in default icons and builds ChannelItem rows. Its post
 * step stores them in channelItems, makes sure a layout manager and adapter exist through
 * updateList, and diffs the rows into the adapter. Adding channels and deleting one end with
 * another LoadChannelsTask, while order and tab-visibility saves write to the database without
 * reloading. Rows can be dragged by a handle, toggled as tabs with a switch, and edited or deleted
 * from a bottom sheet; scrolling up or down hides or shows the activity toolbar.
 */
package com.wellaren.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.fragment.adapter.ExploreChannelTabAdapter;
import com.wellaren.fragment.adapter.ExploreChannelTabItemDiffCallback;
import com.wellaren.view.GridSpacingDecoration;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wellaren.R;
import com.kyleduo.switchbutton.SwitchButton;

import app.core.content.model.ImageLocation;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.helper.ActivityHelper;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import common.widget.bottomsheet.menu.BottomSheetMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ExploreChannelTabFragment extends Fragment implements ObservableScrollViewCallbacks {
    /**
     * Holds -1 until a real orientation is recorded; onConfigurationChanged and onResume compare
     * it with the current configuration to decide whether the list layout must be touched.
     */
    public int orientation = -1;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Set by setupGridLayout when the screen is at least 600 dp wide, and read by the span size
     * lookup.
     */
    public boolean isTablet;
    public ObservableRecyclerView recyclerView;
    /**
     * The full list from the last load, including the module types that LoadChannelsTask leaves
     * out of channelItems.
     */
    public List<Module> modules = null;
    /**
     * Rows currently shown. Null until the first load finishes; child clicks, the item menu and
     * the span lookup all index into it by position.
     */
    public List<ChannelItem> channelItems;
    /**
     * Built in onActivityCreated and handed to the adapter only when updateList first creates it,
     * so it has to exist before that first call.
     */
    public com.chad.library.adapter.base.listener.OnItemDragListener holderAnimationListener;
    /**
     * Layout manager scroll state, kept from onSaveInstanceState, onViewStateRestored or just
     * before a layout rebuild, and applied to the next grid layout manager that setupGridLayout
     * creates.
     */
    public Parcelable listState;
    /**
     * Read from the "ModuleId" argument; Bundle.getLong gives 0 when the key is absent. onResume
     * records it as the last viewed module.
     */
    public Long moduleId;
    /**
     * Created once, lazily, by updateList and reused after that; later loads only feed it new
     * data.
     */
    public ExploreChannelTabAdapter channelAdapter;
    /**
     * Maps a module id to its feed and is cleared and refilled on each load. Hashtable rejects
     * null keys and values, so a feed without a module id throws inside the load and the load's
     * catch logs it.
     */
    public Hashtable<Long, Feed> feedMap;

    /**
     * Nothing in this class assigns it; while it stays null, onPause skips the collapse step.
     */
    public MenuItem menuItem = null;

    /**
     * Reapplies the activity configuration, then rebuilds the layout only when the orientation
     * really changed, passing true so the current scroll state is saved and a fresh grid layout
     * manager is built with it.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ActivityHelper.applyConfiguration(getActivity());

            // Other kinds of configuration change leave the list layout as it is.
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
                updateList(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts assume the host application and activity have these types; any other host
        // throws ClassCastException here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent and is wired up later, in onActivityCreated, once
        // getView can return it.
        return inflater.inflate(R.layout.explore_channel_tab_layout, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Any exception here, for example from a null getArguments, is logged, and the steps after
        // it are skipped, including building the drag listener.
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();

            moduleId = getArguments().getLong("ModuleId");

            // Recording the orientation here keeps the first onResume from treating the starting
            // orientation as a change.
            orientation = getActivity().getResources().getConfiguration().orientation;
            recyclerView = view.findViewById(R.id.home_tabs_list);
            // Tells RecyclerView that changes to its rows don't change its own size, so data
            // updates don't trigger a full re-layout of the parent.
            recyclerView.setHasFixedSize(true);

            initViews();

            // Registers this fragment so scroll gestures reach onUpOrCancelMotionEvent.
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isDarkTheme()) {
                view.findViewById(R.id.home_tabs_layout).setBackgroundColor(getResources().getColor(R.color.list_background_dark));
            } else {
                view.findViewById(R.id.home_tabs_layout).setBackgroundColor(getResources().getColor(R.color.home_tabs_background_light));
            }

            // Highlights a row while it is dragged and saves the new order when the drag ends
            holderAnimationListener = new com.chad.library.adapter.base.listener.OnItemDragListener() {
                @Override
                public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                    final BaseViewHolder base = (BaseViewHolder) viewHolder;
                    int colorFrom = 0;
                    int colorTo = 0;
                    if (appContext.themeManager.isDarkTheme()) {
                        colorFrom = Color.parseColor("#454545");
                        colorTo = Color.parseColor("#343434");
                    } else {
                        colorFrom = Color.parseColor("#E3E3E3");
                        colorTo = Color.parseColor("#F4F4F4");
                    }

                    // ValueAnimator.ofArgb exists only from API 21, so on older devices the row
                    // keeps its background with no highlight.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorTo, colorFrom);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                // With ofArgb the animated value is a packed ARGB int, which is
                                // why the cast to int works directly.
                                base.itemView.setBackgroundColor((int) animator.getAnimatedValue());
                            }

                        });
                        colorAnimation.setDuration(300);
                        colorAnimation.start();
                    }
                }

                @Override
                public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
                }

                @Override
                public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                    final BaseViewHolder base = (BaseViewHolder) viewHolder;
                    int colorFrom = 0;
                    int colorTo = 0;
                    if (appContext.themeManager.isDarkTheme()) {
                        colorFrom = Color.parseColor("#454545");
                        colorTo = Color.parseColor("#343434");
                    } else {
                        colorFrom = Color.parseColor("#E3E3E3");
                        colorTo = Color.parseColor("#F4F4F4");
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorFrom, colorTo);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                base.itemView.setBackgroundColor((int) animator.getAnimatedValue());
                            }

                        });
                        colorAnimation.setDuration(300);
                        colorAnimation.start();
                    }

                    // Stores the adapter's order as it stands after the drop. No reload follows,
                    // so the on-screen order is what gets saved.
                    new SaveChannelOrderTask().execute();
                }
            };
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The foreground flag lives on the shared application context and is set again in
        // onResume.
        appContext.isForeground = false;

        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
    }

    @Override
    public void onResume() {
        // Each resume reloads the channels from the database, so changes made on other screens
        // show up here.
        super.onResume();

        setMenuVisibility(true);

        appContext.isForeground = true;

        new LoadChannelsTask().execute();

        // With false, updateList keeps an existing layout manager and builds one only if none is
        // attached. LoadChannelsTask is asynchronous, so its post step runs after this check.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            updateList(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        appContext.preferences.setLastViewedModuleId(moduleId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The same state is kept in listState, so a later setupGridLayout can reuse it even
            // without a restored bundle.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the toolbar and the media controls and DOWN shows them, each only when the
        // toolbar is not already in that state; any other state changes neither.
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

        // After every finished gesture the soft keyboard is hidden, but only when some view in the
        // activity has focus.
        InputMethodManager inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null)
            return;

        // The restored state is not applied here; the next grid layout manager built by
        // setupGridLayout picks it up.
        listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    public final void clearItemDecorations() {
        // Always removes index 0 until none are left, so callers can add the spacing decoration
        // again without stacking it on top of earlier ones.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    public final void setupGridLayout() {
        // Width in dp is pixel width divided by density; for example 1080 px at density 2.625
        // gives about 411 dp, so isTablet is false.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        isTablet = (dpWidth >= 600);

        // Every width branch sets one column, so the grid lays rows out as a single list.
        int nColumn = 1;
        if (dpWidth > 900) {
            nColumn = 1;
        } else if (dpWidth > 600) {
            nColumn = 1;
        } else {
            nColumn = 1;
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, nColumn);
        // Returns 1 for a null list, for any out-of-range position and for every row type,
        // header-like ones included.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int ret = 1;

                if (channelItems == null || position < 0 || position >= channelItems.size())
                    return ret;

                ChannelItem channelItem = channelItems.get(position);

                if (channelItem.type != null && (channelItem.type.equals("_HEADER") || channelItem.type.equals("_GROUP") || channelItem.type.equals("_SEARCH"))) {
                    if (isTablet) {
                        ret = 1;
                    }
                }

                return ret;
            }
        });

        // The saved state is restored into the new manager before it is attached, so the list
        // keeps its scroll position across a rebuild.
        if (listState != null) {
            gridLayoutManager.onRestoreInstanceState(listState);
        }

        recyclerView.setLayoutManager(gridLayoutManager);
        // Decorations are cleared after the new manager is set; updateList then adds the spacing
        // decoration back.
        clearItemDecorations();
    }

    /**
     * Returns when detached from the activity. It rebuilds the layout manager and spacing when
     * scrollTop is true (saving the scroll state first) or when none exists, then creates the
     * adapter on first use and attaches it if needed. It never sets row data; LoadChannelsTask
     * does that after calling it.
     */
    public final void updateList(boolean scrollTop) {
        if (getActivity() == null)
            return;

        if (scrollTop && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        if (recyclerView.getLayoutManager() == null || scrollTop) {
            setupGridLayout();
            // Rows are spaced 3 dp vertically and 0 dp on the sides.
            int vMargin = DensityUtils.dpToPx(appContext, 3);
            int hMargin = DensityUtils.dpToPx(appContext, 0);
            recyclerView.addItemDecoration(new GridSpacingDecoration(vMargin, hMargin, hMargin));
        }

        // The adapter, header, footer, button listener and row listeners are all set up in this
        // branch only once; later calls just reattach an adapter that exists but is not set on the
        // list.
        if (channelAdapter == null || recyclerView.getAdapter() == null) {
            if (channelAdapter == null) {
                channelAdapter = new ExploreChannelTabAdapter(appContext, new ArrayList<ChannelItem>(), R.layout.explore_channel_tab_list_item);
                // Which header layout is used depends on the activity's search setting when the
                // adapter is created, and is not checked again afterwards.
                int headerResource = mainActivity.isSearchEnabled() ? R.layout.explore_channel_tab_header_search : R.layout.explore_channel_tab_header_simple;
                View header = getLayoutInflater().inflate(headerResource, recyclerView, false);
                header.findViewById(R.id.header_background).setBackgroundColor(appContext.themeManager.getPrimaryColor());
                View footer = getLayoutInflater().inflate(R.layout.explore_channel_tab_list_footer, recyclerView, false);
                FloatingActionButton fab = getView().findViewById(R.id.floating_action_button);
                fab.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The metadata setting decides whether the button offers a choice between
                        // adding channels and adding a group, or goes straight to the module
                        // selector.
                        if (appContext.metadata.MetadataSetting.IsAllowExploreCreateGroup) {
                            showAddMenu();
                        } else {
                            showModuleSelector();
                        }
                    }
                });
                channelAdapter.addHeaderView(header);
                channelAdapter.addFooterView(footer);
                // Only the menu button and the switch inside a row report child clicks.
                channelAdapter.addChildClickViewIds(R.id.explore_channel_menu, R.id.explore_channel_switch);
                // Dragging starts only from the handle view set below; long-press dragging and
                // swiping are both off.
                channelAdapter.getDraggableModule().setDragOnLongPressEnabled(false);
                channelAdapter.getDraggableModule().setSwipeEnabled(false);
                channelAdapter.getDraggableModule().setDragEnabled(true);
                channelAdapter.getDraggableModule().setOnItemDragListener(holderAnimationListener);
                channelAdapter.getDraggableModule().setToggleViewId(R.id.explore_channel_handle);
                channelAdapter.getDraggableModule().getItemTouchHelperCallback().setSwipeMoveFlags(48);
                // The diff callback lets setDiffNewData update only the rows that differ between
                // loads.
                channelAdapter.setDiffCallback(new ExploreChannelTabItemDiffCallback());
                channelAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                        if (view.getId() == R.id.explore_channel_menu) {
                            showItemMenu(position);
                        } else if (view.getId() == R.id.explore_channel_switch) {
                            SwitchButton switchButton = (SwitchButton) view;
                            ChannelItem item = channelItems.get(position);
                            // The switch state is written to the in-memory row at once. When
                            // IsAllowExploreFeed is false it is mirrored into isAdded, matching
                            // the two fields SetFeedVisibilityTask writes in that case.
                            item.isTab = switchButton.isChecked();
                            if (appContext.metadata.MetadataSetting.IsAllowExploreFeed) {

                            } else {
                                item.isAdded = switchButton.isChecked();
                            }

                            // The database write runs in the background, and no reload follows it.
                            new SetFeedVisibilityTask(item.moduleId, item.isTab).execute();
                        }
                    }
                });
            }

            if (recyclerView.getAdapter() == null && channelAdapter != null) {
                recyclerView.setAdapter(channelAdapter);
            }
        }
    }

    /**
     * Shows a bottom sheet with the add-channels and add-group entries; either choice closes the
     * sheet before opening the module selector or an empty group editor.
     */
    public final void showAddMenu() {

        int themeRes = appContext.themeManager.isDarkTheme() ? R.style.MenuSheetDialog_Dark : R.style.MenuSheetDialog_Light;
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), themeRes) ;
        BottomSheetMenu menuItems = new BottomSheetMenu(getActivity(), BottomSheetMenu.MenuStyle.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.explore_channel_add_channels) {
                    showModuleSelector();
                } else if (item.getItemId() == R.id.explore_channel_add_group) {

                    showGroupEditor(null);
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // The second argument is empty here; in showItemMenu the same slot carries the edit
        // entry's id for non-group rows.
        menuItems.inflateMenu(R.menu.explore_channel_add, new ArrayList<Integer>());
        if (appContext.themeManager.isDarkTheme()) {
            menuItems.setBackgroundResource(R.drawable.menu_sheet_background_dark);
        } else {
            menuItems.setBackgroundResource(R.drawable.menu_sheet_background_light);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Looks up the sheet container of the material dialog and forces it to open fully
                // expanded; with skipCollapsed, dragging it down dismisses it instead of stopping
                // halfway.
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuItems);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.show();
    }


    /**
     * The position indexes channelItems when an entry is chosen. Edit opens the group editor for
     * that row's module id. Delete asks for confirmation first and then runs DeleteChannelTask,
     * which reloads the list when done.
     */
    public final void showItemMenu(final int position) {

        int themeRes = appContext.themeManager.isDarkTheme() ? R.style.MenuSheetDialog_Dark : R.style.MenuSheetDialog_Light;
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), themeRes) ;
        BottomSheetMenu menuItems = new BottomSheetMenu(getActivity(), BottomSheetMenu.MenuStyle.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.explore_channel_edit) {
                    showGroupEditor(channelItems.get(position).moduleId);
                } else if (item.getItemId() == R.id.explore_channel_delete) {

                    SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    alert.setContentText(getResources().getString(R.string.confirm_delete));
                    alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
                    alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
                    alert.setCancelable(true);
                    alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            new DeleteChannelTask(channelItems.get(position)).execute();
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });

                    // This call sets the cancel label again, replacing the upper-cased text set
                    // above.
                    alert.setCancelText(getResources().getString(R.string.cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });

                    alert.show();
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // The edit entry's id is passed only when the row type is not "FeedGroup".
        menuItems.inflateMenu(R.menu.explore_channel_item, "FeedGroup".equals(channelItems.get(position).type) ? new ArrayList<Integer>() : java.util.Arrays.asList(R.id.explore_channel_edit));
        if (appContext.themeManager.isDarkTheme()) {
            menuItems.setBackgroundResource(R.drawable.menu_sheet_background_dark);
        } else {
            menuItems.setBackgroundResource(R.drawable.menu_sheet_background_light);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuItems);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * A null id comes from the add menu and a module id comes from a row's edit entry; closing the
     * editor always triggers a reload so the list shows its changes.
     */
    public final void showGroupEditor(Long groupId) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        ExploreChannelGroupFragment groupFragment = new ExploreChannelGroupFragment();
        groupFragment.setGroupId(groupId);
        groupFragment.setDismissListener(new ExploreChannelGroupFragment.DismissListener() {
            @Override
            public void dismiss() {
                new LoadChannelsTask().execute();
            }
        });
        groupFragment.show(fm, "ExploreChannelGroupFragment");
    }

    public final void showModuleSelector() {

        // Opens the module selector limited to the listed module types; an empty result is
        // ignored, and any other result goes to SaveModuleSelectionTask.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ModuleSelectorFragment moduleSelectorFragment = new ModuleSelectorFragment();
        List<String> moduleTypes = new ArrayList<>();
        moduleTypes.add("Feed");
        moduleTypes.add("FeedQuery");
        moduleTypes.add("FeedGroup");
        moduleTypes.add("Media");
        moduleTypes.add("Local.Audio");
        moduleTypes.add("Local.Video");
        moduleTypes.add("Local.Image");
        moduleTypes.add("FeedGroup");
        moduleSelectorFragment.setModuleTypes(moduleTypes);
        moduleSelectorFragment.setListener(new ModuleSelectorFragment.OnModuleSelectedListener() {
            @Override
            public void onModulesSelected(List<ModuleSelectorFragment.ModuleItem> moduleItems) {
                if (moduleItems.size() > 0) {
                    new SaveModuleSelectionTask(moduleItems).execute();
                }
            }
        });
        moduleSelectorFragment.show(fm, "ModuleSelectorFragment");
    }

    // Intentionally empty.
    public final void initViews() {
    }

    /**
     * Reads modules and feeds on a background thread and turns the kept modules into rows in
     * database order; the post step publishes the rows to the list.
     */
    public class LoadChannelsTask extends BackgroundTask<Void, Void, Void> {

        public List<ChannelItem> items;

        public LoadChannelsTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // On the first load the adapter is still null, so this does nothing and updateList in
            // the post step builds everything.
            if (recyclerView.getAdapter() == null && channelAdapter != null) {
                recyclerView.setAdapter(channelAdapter);
                if (recyclerView.getLayoutManager() == null) {
                    setupGridLayout();
                }
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                modules = appContext.databaseManager.getModules();
                List<Feed> feeds = appContext.databaseManager.getFeeds();
                // The map is reused across loads and cleared first, so feeds from an earlier load
                // never linger.
                if (feedMap == null) {
                    feedMap = new Hashtable<Long, Feed>();
                } else {
                    feedMap.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        // If two feeds share a module id, the later one replaces the earlier in
                        // the map.
                        feedMap.put(feed.getModuleId(), feed);
                    }
                }

                items = new ArrayList<>();
                // Null or empty module lists leave items as an empty list.
                if (modules != null && modules.size() > 0) {
                    ChannelItem lastItem = null;
                    for (int i = 0; i < modules.size(); i++) {
                        Module module = modules.get(i);
                        if (module.getType().equals("GroupDivider") || module.getType().equals("Settings") || module.getType().equals("Downloads") || module.getType().equals("Themes") || module.getType().equals("Sync") || module.getType().equals("Divider")) {
                            continue;
                        }

                        // Modules with no icon get one by type; for example a "Media" module gets
                        // "media_player.webp", and any unlisted type falls back to "feed.webp".
                        if (module.getIcon() == null) {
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
                            } else if (module.getType().equals("Home")) {
                                module.setIcon("home.webp");
                            } else {
                                module.setIcon("feed.webp");
                            }
                        } else if (module.getIcon().endsWith(".png")) {
                            // replace rewrites every ".png" in the name, so "news.png" becomes
                            // "news.webp". The change is made on the module object held in
                            // modules.
                            String icon = module.getIcon().replace(".png", ".webp");
                            module.setIcon(icon);
                        }

                        // The feed may be null for a module that has no feed record; it is passed
                        // on to getImages as it is.
                        Feed f = feedMap.get(module.getModuleId());
                        ArrayList<String> images = appContext.getImages(module, f, ImageLocation.Small);

                        ChannelItem item = new ChannelItem(ModuleNames.getDisplayName(appContext, module.getName()), module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), module.getIsStickyOnTop(), images, module.getIsAdded(), module.getIsTab(), module.getTabOrder());
                        lastItem = item;
                        items.add(item);
                    }

                    // Marks the final kept row. If every module was filtered out, lastItem is
                    // null, so this throws and the catch below logs it, leaving items empty.
                    lastItem.isLast = true;
                }

            } catch (Exception ex) {
                // A failure logs the error and leaves items as built so far, which is null if
                // reading the modules itself failed.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Results that arrive after the fragment was detached are dropped.
                if (!isAdded()) {
                    return;
                }
                // channelItems is replaced before updateList so the span lookup and click handlers
                // see the new rows when the adapter refreshes.
                channelItems = items;
                updateList(false);
                if (channelAdapter != null) {
                    channelAdapter.setDiffNewData(items);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Turns the selector's result into database changes. Example: A (added) and C (not added) are
     * listed as selected, and B (added) is listed as unselected. A is already added and is
     * skipped, C is shown, and B is hidden. Modules the selector did not list are never hidden.
     */
    public class SaveModuleSelectionTask extends BackgroundTask<Void, Void, Void> {
        public List<ModuleSelectorFragment.ModuleItem> selectedModules;

        public SaveModuleSelectionTask(List<ModuleSelectorFragment.ModuleItem> selectedModules) {
            this.selectedModules = selectedModules;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // A fresh read is used rather than the modules field, because the selector may run
                // while a load is in progress.
                List<Module> modules = appContext.databaseManager.getModules();
                List<Long> modulesToShow = new ArrayList<>();
                List<Long> modulesToHide = new ArrayList<>();
                List<Long> modulesToProcess = new ArrayList<>();

                for (ModuleSelectorFragment.ModuleItem moduleItem : selectedModules) {
                    if (moduleItem.isSelected) {
                        modulesToProcess.add(moduleItem.moduleId);
                    }
                }

                // Selected modules that are not added yet get shown
                for (Long moduleId : modulesToProcess) {
                    // A selected id with no matching module also counts as not found, so it goes
                    // into the show list too.
                    boolean found = false;
                    for (Module module : modules) {
                        if (module.getModuleId().equals(moduleId)) {
                            if (module.getIsAdded()) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found == false) {
                        modulesToShow.add(moduleId);
                    }
                }

                // Modules the selector listed but that are not selected get hidden
                List<Long> listedModules = new ArrayList<>();
                for (ModuleSelectorFragment.ModuleItem moduleItem : selectedModules) {
                    listedModules.add(moduleItem.moduleId);
                }
                for (Module module : modules) {
                    boolean found = false;
                    for (Long moduleId : modulesToProcess) {
                        if (module.getModuleId().equals(moduleId)) {
                            found = true;
                            break;
                        }
                    }

                    if (found == false && listedModules.contains(module.getModuleId())) {
                        modulesToHide.add(module.getModuleId());
                    }
                }

                // The hide and show lists don't overlap, since one holds only unselected ids and
                // the other only selected ones.
                appContext.databaseManager.setModulesAdded(modulesToHide, false);
                appContext.databaseManager.setModulesAdded(modulesToShow, true);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded())
                return;

            // Reloads so the added or removed channels appear; this is skipped when the fragment
            // is detached.
            new LoadChannelsTask().execute();
        }
    }

    /**
     * Deletes the row's module by id in the background, then reloads the list if the fragment is
     * still attached.
     */
    public class DeleteChannelTask extends BackgroundTask<Void, Void, Void> {
        public ChannelItem item;

        public DeleteChannelTask(ChannelItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                appContext.databaseManager.deleteModule(item.moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded())
                return;

            new LoadChannelsTask().execute();
        }
    }

    /**
     * Reads the adapter's row list in order on the background thread and saves the module ids in
     * that order. Header and footer are views added separately and take no part in it.
     */
    public class SaveChannelOrderTask extends BackgroundTask<Void, Void, Void> {

        public SaveChannelOrderTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<ChannelItem> items = channelAdapter.getData();
                List<Long> ids = new ArrayList<>();
                for (ChannelItem item : items) {
                    ids.add(item.moduleId);
                }
                appContext.databaseManager.saveModuleOrder(ids);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * The constructor takes a primitive long, so a row whose Long moduleId is null throws when it
     * is unboxed at the call site.
     */
    public class SetFeedVisibilityTask extends BackgroundTask<Void, Void, Void> {
        public Long moduleId;
        public boolean visible;

        public SetFeedVisibilityTask(long moduleId, boolean visible) {
            this.moduleId = moduleId;
            this.visible = visible;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // When the setting is off, both the tab and added flags get the switch value; when
                // it is on, only the tab flag is written.
                if (!appContext.metadata.MetadataSetting.IsAllowExploreFeed) {
                    appContext.databaseManager.setModuleTabAndAdded(moduleId, visible, visible);
                } else {
                    appContext.databaseManager.setModuleTab(moduleId, visible);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * One list row. isLast is set only by LoadChannelsTask, on the final kept row, and isTab and
     * isAdded are changed in place by the row switch. As an inner class, each row holds a
     * reference to the fragment.
     */
    public class ChannelItem {
        public Long moduleId;
        public String type;
        public List<String> images;
        public String title;
        public String icon;
        public boolean isLast;
        public boolean isAdded;
        public boolean isTab;
        public int tabOrder;


        public ChannelItem(String title, String statusLabel, String type, Long moduleId, String moduleIcon, String guid, boolean isStickyOnTop, List<String> images, boolean isAdded, boolean isTab, int tabOrder) {
            this.title = title;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            // statusLabel, guid and isStickyOnTop are not stored.
            this.icon = moduleIcon;
            this.isAdded = isAdded;
            this.isTab = isTab;
            this.tabOrder = tabOrder;
        }
    }
}
