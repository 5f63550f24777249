/*
 * A bottom sheet where the user picks feeds to make up a named group, either editing the group
 * whose id was passed to setGroupId or creating a new one when no id is set. onActivityCreated
 * styles the toolbar, name field and apply button, wires up the list, then starts
 * LoadExploreItemsTask. That task reads modules and feeds from the database, orders them and turns
 * each Feed module into a selectable ExploreItem row; when it finishes it ticks the current
 * members of the edited group and hands the rows to the adapter. Tapping a row flips its
 * selection, and the apply button runs CreateFeedGroupTask, which stores the selected module ids
 * as JSON, closes the sheet and notifies the DismissListener. The items field, the adapter and the
 * grid's span lookup all read the same row list.
 */
package com.wellaren.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.fragment.adapter.ExploreChannelGroupAdapter;
import com.wellaren.view.ClearableEditText;
import com.wellaren.view.FButton;
import com.wellaren.view.GridSpacingDecoration;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wellaren.R;

import app.core.content.model.ImageLocation;
import app.core.model.FeedGroupData;
import app.ui.click.ItemClickHelper;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.helper.ActivityHelper;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ExploreChannelGroupFragment extends BottomSheetDialogFragment implements ObservableScrollViewCallbacks {
    /**
     * Application object cast in onCreate; it supplies the database manager, metadata, theme
     * manager and preferences used throughout.
     */
    public ApplicationContext appContext;
    /**
     * Last seen screen orientation, -1 until onActivityCreated reads it; onConfigurationChanged
     * and onResume compare against it so the grid is rebuilt only on a real change.
     */
    public int orientation = -1;
    public ObservableRecyclerView recyclerView;
    public ExploreChannelGroupAdapter adapter;
    /**
     * Saved layout-manager state; configureGridLayout restores it onto each new GridLayoutManager
     * so the scroll position survives a rebuild.
     */
    public Parcelable listState;
    /**
     * Feeds keyed by module id, rebuilt on every load and used only to look up a row's feed when
     * fetching its images.
     */
    public Hashtable<Long, Feed> feedsById;
    public List<Module> modules = null;
    /**
     * Group being edited, found by groupId during loading; when it is null, onPostExecute skips
     * prefilling the name and selection.
     */
    public Module module;
    /**
     * Id of the group to edit; null means the apply button inserts a new group module instead of
     * updating one.
     */
    public Long groupId;
    /**
     * True when the window is at least 600dp wide; set by configureGridLayout and read by its span
     * lookup.
     */
    public boolean isTablet;
    public DismissListener dismissListener;

    public class ExploreItem {
        public String title;
        public String type;
        public Long moduleId;
        public String subtitle;
        public String guid;
        public List<String> images;
        public boolean selected;

        /**
         * The icon argument is accepted but not kept; selection always starts from the value
         * passed here and is changed later by onPostExecute or toggleSelection.
         */
        public ExploreItem(String title, String subtitle, String type, Long moduleId, String icon, String guid, List<String> images, boolean selected) {
            this.title = title;
            this.subtitle = subtitle;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.selected = selected;
        }
    }

    public interface DismissListener {
        void dismiss();
    }

    /**
     * Rows currently shown. It is only replaced in onPostExecute, just before updateLayout, so the
     * span lookup and the adapter see the same list.
     */
    public List<ExploreItem> items;

    public class LoadExploreItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<ExploreItem> items;

        /**
         * On the first load the adapter does not exist yet, because updateLayout has not run, so
         * this step does nothing; on later runs it reattaches an adapter that has been detached.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (recyclerView.getAdapter() == null && ExploreChannelGroupFragment.this.adapter != null) {
                recyclerView.setAdapter(ExploreChannelGroupFragment.this.adapter);
                if (recyclerView.getLayoutManager() == null) {
                    configureGridLayout();
                }
            }
        }

        /**
         * Builds the rows in stages: find the edited group, index feeds, split Feed modules from
         * the rest, expand the explore placeholder, move sticky or not-added modules ahead of
         * added ones, then make one row per Feed module and append the header row. Any exception
         * is logged and the rows built so far are kept.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                // Init
                List<Module> items = appContext.databaseManager.getModules();

                // Find module
                for (Module item : items) {
                    // With a null groupId nothing matches here, so only the edit path sets module.
                    if (item.getModuleId().equals(groupId)) {
                        module = item;
                        break;
                    }
                }

                // Create Feeds Hashtable
                List<Feed> feeds = appContext.databaseManager.getFeeds();
                if(feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                } else {
                    // The table is cleared rather than replaced, so feeds removed from the
                    // database do not keep stale entries.
                    feedsById.clear();
                }
                if(feeds != null) {
                    for (Feed feed: feeds) {
                        // Keyed by the feed's module id so the row builder can look it up by
                        // module; a later feed with the same module id replaces an earlier one.
                        feedsById.put(feed.getModuleId(), feed);
                    }
                }

                // Create ModulesByGuid Hashtable
                final Hashtable<String, Module> modulesByGuid = new Hashtable<String, Module>();
                for (Module module : items) {
                    modulesByGuid.put(module.getGuid(), module);
                }

                // Create temp lists
                List<Module> placeholders = new ArrayList<Module>();
                List<Module> feedModules = new ArrayList<Module>();
                List<Module> stickyOnTopModules = new ArrayList<Module>();
                List<Module> addedModules = new ArrayList<Module>();
                for (Module module : items) {
                    // Feed modules are held back so they can be inserted where the explore
                    // placeholder sits; all other modules keep their database order.
                    if (module.getType().equals("Feed")) {
                        feedModules.add(module);
                    } else {
                        placeholders.add(module);
                    }
                }

                // Init lists
                modules = new ArrayList<Module>();
                for (Module module : placeholders) {
                    // Placeholder modules never appear as rows themselves. Only the one whose guid
                    // equals the configured explore-feed guid expands into the feed modules, which
                    // take its group name; clearing the list stops a second match from adding them
                    // again.
                    if (module.getType().equals("Placeholder")) {
                        if ((appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid))) {
                            for (Module feedModule : feedModules) {
                                feedModule.setGroupName(module.getGroupName());
                                modules.add(feedModule);
                            }
                            feedModules.clear();
                        }
                    } else if(module.getIsCreatedByUser() == false) {
                        modules.add(module);
                    }
                }

                // Process at the very top if no placeholder found
                if (feedModules.size() > 0) {
                    modules.addAll(0, feedModules);
                    feedModules.clear();
                }



                // Add stickyOnTopModules first
                for (Module module : modules) {
                    if (module.getIsStickyOnTop()) {
                        stickyOnTopModules.add(module);
                    } else if (!module.getIsAdded()) {
                        stickyOnTopModules.add(module);
                    } else {
                        addedModules.add(module);
                    }
                }
                modules.clear();
                modules.addAll(stickyOnTopModules);
                modules.addAll(addedModules);

                // Init items 
                this.items = new ArrayList<ExploreItem>();

                // Add modules 
                if (modules != null && modules.size() > 0) {
                    for (int i = 0; i < modules.size(); i++) {
                        Module module = modules.get(i);
                        // Only Feed modules become rows, so non-feed modules are ordered above but
                        // never shown.
                        if (module.getType().equals("Feed")) {
                            // Get icon file name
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
                                } else {
                                    module.setIcon("feed.webp");
                                }
                            } else if (module.getIcon().endsWith(".png")) {
                                // Replace png with webp
                                module.setIcon(module.getIcon().replace(".png", ".webp"));
                            }

                            // The feed may be null when no feed row exists for this module; it is
                            // passed to getImages as it is.
                            Feed feed = feedsById.get(module.getModuleId());
                            ArrayList<String> images = appContext.getImages(module, feed, ImageLocation.Launcher);

                            // Add item
                            ExploreItem item = new ExploreItem(ModuleNames.getDisplayName(appContext, module.getName()),
                                    module.getStatusLabel(),
                                    module.getType(),
                                    module.getModuleId(),
                                    module.getIcon(),
                                    module.getGuid(),
                                    images,
                                    false);
                            this.items.add(item);
                        }
                    }
                }
                // Add header
                this.items.add(new ExploreItem("",
                        null,
                        "_HEADER",
                        null,
                        null, "_HEADER",
                        null,
                        false));

                return null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }


        /**
         * Returns early if the fragment has been detached in the meantime, because the lookups
         * below need its view.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!ExploreChannelGroupFragment.this.isAdded()) {
                    return;
                }

                if (module != null) {
                    ClearableEditText searchView = getView().findViewById(R.id.searchTextView);
                    searchView.setText(ModuleNames.getDisplayName(appContext, module.getName()));
                    // The group's JSON holds the member ids. Each id selects the first row with
                    // that module id: with ids [5, 9], the rows for modules 5 and 9 are ticked,
                    // and ids with no matching row are ignored.
                    FeedGroupData data = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                    if (data != null) {
                        for (Long moduleId : data.moduleIds) {
                            if (moduleId != null) {
                                for (ExploreItem item : items) {
                                    if (item.moduleId != null && item.moduleId.equals(moduleId)) {
                                        item.selected = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Rows are published before updateLayout so that a grid built there sizes spans
                // from the new list; on the first load updateLayout also creates and attaches the
                // adapter that receives them.
                ExploreChannelGroupFragment.this.items = items;
                updateLayout(false);
                if (adapter != null) {
                    adapter.setItems(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Saves the selection: it updates the edited group's name and member list, or inserts a new
     * FeedGroup module, then closes the sheet.
     */
    public class CreateFeedGroupTask extends BackgroundTask<Void, Void, Void> {
        public String groupName;
        public Module module;

        public CreateFeedGroupTask(String groupName) {
            this.groupName = groupName;
        }

        /**
         * Member ids are collected in adapter order from selected rows that have a module id,
         * which excludes the header.
         */
        @Override
        public Void doInBackground(Void... params) {
            // Create list
            FeedGroupData data = new FeedGroupData();
            data.moduleIds = new ArrayList<Long>();
            for (ExploreItem item : adapter.getItems()) {
                if (item.selected && item.moduleId != null){
                    data.moduleIds.add(item.moduleId);
                }
            }
            if (groupId != null) {
                // When editing, the name from the field replaces the old one along with the member
                // JSON, even if no rows are selected.
                appContext.databaseManager.updateFeedGroup(groupId, groupName, new com.google.gson.Gson().toJson(data));
            } else {
                // The apply handler already rejects empty names, so this guard only matters for
                // other callers; the sheet is still dismissed afterwards.
                if (TextUtils.isEmpty(groupName)) {
                    return null;
                }
                module = new Module();
                module.setType("FeedGroup");
                module.setName(groupName);
                module.setGroupName("CreatedByUser");
                module.setSortOrder(0);
                // The guid is the type plus the name, for example "FeedGroup:News".
                module.setGuid(module.getType() + ":" + groupName);
                module.setIcon(null);
                module.setIsCheckable(true);
                module.setIsExplorable(true);
                module.setIsAdded(true);
                module.setIsTab(true);
                // This flag is what makes LoadExploreItemsTask exclude the new group from the rows
                // the next time the list is loaded.
                module.setIsCreatedByUser(true);
                module.setJsonData(new com.google.gson.Gson().toJson(data));
                appContext.databaseManager.insertModule(module);
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * Runs whether the group was saved or skipped, so the listener is told about every apply.
         */
        @Override
        public void onPostExecute(Void result) {
            ExploreChannelGroupFragment.this.dismiss();
            if(dismissListener != null) {
                dismissListener.dismiss();
            }
        }
    }

    /**
     * A tap toggles the row. A long press is consumed by returning true, and onItemLongPress
     * currently does nothing.
     */
    public final void bindClickListeners() {
        ItemClickHelper.from(recyclerView).setItemClickListener((recycler, position, itemView) -> toggleSelection(position));
        ItemClickHelper.from(recyclerView).setItemLongClickListener((recycler, position, itemView) -> {
            ExploreChannelGroupFragment.this.onItemLongPress(position);
            return true;
        });
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /**
     * Rows without a module id, such as the header, cannot be selected; updateItem lets the
     * adapter redraw the changed row.
     */
    public final void toggleSelection(int position) {
        ExploreItem item = adapter.getItem(position);
        if (item.moduleId != null) {
            item.selected = !item.selected;
            adapter.updateItem(item);
        }
    }

    public final void onItemLongPress(int position) {
    }

    /**
     * Without force, the grid is built only if none exists yet. With force, the scroll state is
     * saved first so that configureGridLayout can restore it onto the new manager.
     */
    public final void updateLayout(boolean force) {
        if (getActivity() == null) {
            return;
        }

        if (force) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }

        // Layout
        if (recyclerView.getLayoutManager() == null || force) {
            configureGridLayout();

            int spaceInPixel = DensityUtils.dpToPx(appContext, 3.0F);
            int spaceInPixelOdd = DensityUtils.dpToPx(appContext, 0.0F);

            // configureGridLayout has just removed every decoration, so repeated rebuilds leave
            // exactly one 3dp spacing decoration.
            recyclerView.addItemDecoration(new GridSpacingDecoration(spaceInPixel, spaceInPixelOdd, spaceInPixelOdd));
        }

        // Adapter
        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {
                // The adapter is created once and then reused. Layout style 1 selects the card row
                // layout, and any other value selects the plain one.
                adapter = new ExploreChannelGroupAdapter(appContext, this, new ArrayList<>(), appContext.preferences.getLayoutStyle() == 1 ? R.layout.explore_layout : R.layout.explore_layout_plain);
            }

            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * The width in dp is pixels divided by density. For example, 1080px at density 2.625 is about
     * 411dp, which gives a phone grid of 3 columns; 1280px at density 2.0 is 640dp, giving 4;
     * 1920px at density 2.0 is 960dp, giving 6. Header, group and search rows span the whole
     * width, and every other row takes one column.
     */
    public final void configureGridLayout(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        isTablet = (dpWidth >= 600);
        int spanCount;
        if (dpWidth >= 900) {
            spanCount = 6;
        } else {
            spanCount = 4;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(appContext, isTablet ? spanCount : 3);
        final int finalSpanCount = spanCount;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (items != null && position >=0 && position < items.size()) {
                    ExploreItem item = items.get(position);
                    if(item.type != null && (item.type.equals("_HEADER") || item.type.equals("_GROUP") || item.type.equals("_SEARCH"))) {
                        return isTablet ? finalSpanCount : 3;
                    }
                }
                return 1;
            }
        });

        // State is restored before the manager is attached, so the list reopens at its previous
        // scroll position.
        if (listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        recyclerView.setLayoutManager(layoutManager);

        // Clear previous decorations
        clearItemDecorations();
    }

    public final void clearItemDecorations() {
        // Clear previous decorations
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Only an actual orientation change forces the grid to be rebuilt; other configuration changes
     * only reapply the activity configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ActivityHelper.applyConfiguration(getActivity());
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;

                // Refresh Layout
                updateLayout(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is assumed to be an ApplicationContext; every later step reads
        // from this field.
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Once shown, the sheet opens fully expanded and skips the collapsed state. Dragging is
        // turned off so scrolling the grid does not move the sheet.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setHideable(true);
                behavior.setDraggable(false);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, and its background is taken from the current
        // theme.
        View rootView = inflater.inflate(R.layout.explore_channel_group_layout, null);
        rootView.findViewById(R.id.rootLayout).setBackgroundColor(appContext.themeManager.getBackgroundColor());
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Toolbar
            View view = getView();
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            // A white contrast colour means a dark action bar, so the white close icon is used;
            // right-to-left layouts on API 17 and later get the mirrored variant.
            int actionBarBgColor = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (actionBarBgColor == Color.WHITE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                    toolbar.setNavigationIcon(R.drawable.ic_close_white_mirror);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_close_white);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                    toolbar.setNavigationIcon(R.drawable.ic_close_black_mirror);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_close_black);
                }
            }

            ClearableEditText searchView = getView().findViewById(R.id.searchTextView);
            if (appContext.isRtl()) {
                searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            if (appContext.themeManager.isDarkTheme()) {
                searchView.setTextColor(appContext.getResources().getColor(androidx.appcompat.R.color.abc_primary_text_disable_only_material_dark));
            } else {
                searchView.setTextColor(appContext.getResources().getColor(androidx.appcompat.R.color.abc_primary_text_material_light));
            }

            // Back
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            FButton applyButton = view.findViewById(R.id.applyButton);
            applyButton.setButtonColor(appContext.themeManager.getAccentColor());
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClearableEditText searchView = getView().findViewById(R.id.searchTextView);

                    // The trimmed name is required: if it is empty, an error is shown on the field
                    // and nothing is saved.
                    String name = searchView.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        searchView.setError(getString(R.string.please_type_group_name));
                        return;
                    }
                    new CreateFeedGroupTask(name).execute();
                }
            });

            // Init
            orientation = getActivity().getResources().getConfiguration().orientation;

            // Scrollview
            recyclerView = view.findViewById(R.id.recyclerView);
            // Rows do not change the list's own size, so the RecyclerView can skip re-measuring
            // itself.
            recyclerView.setHasFixedSize(true);
            bindClickListeners();
            recyclerView.setScrollViewCallbacks(this);

            // Disable scroll fade
            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isDarkTheme()) {
                view.findViewById(R.id.headerLayout).setBackgroundColor(getResources().getColor(R.color.card_base_dark));
            } else {
                view.findViewById(R.id.headerLayout).setBackgroundColor(getResources().getColor(R.color.card_base_light));
            }

            new LoadExploreItemsTask().execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // An app-wide flag that is cleared while this sheet is paused and set again in onResume.
        appContext.isForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        appContext.isForeground = true;
        // A rotation while paused only does a non-forced update, which keeps an existing grid and
        // only makes sure the adapter is attached.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            updateLayout(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Hides the keyboard, which the group name field may have opened, when a touch on the list
     * ends or is cancelled.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
