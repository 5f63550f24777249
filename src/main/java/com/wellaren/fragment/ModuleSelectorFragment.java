/*
 * Shows a bottom sheet grid of the app's modules that the user can tick on or off, and hands the
 * resulting rows to a listener. Once the activity exists, the view is wired up and a background
 * task loads modules and feeds from the database. The task reorders them, keeps only the allowed
 * types, and turns them into ModuleItem rows framed by a group row at the top and a header row at
 * the end; on the main thread those rows go to the fragment and the adapter. The column count
 * follows the screen width in dp, and the grid is rebuilt with its scroll position restored when
 * the orientation changes. The selection is reported by the Done button in editable mode, and on
 * every dismissal otherwise.
 */
package com.wellaren.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.fragment.adapter.ModuleSelectorAdapter;
import com.wellaren.view.FButton;
import com.wellaren.view.GridSpacingDecoration;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wellaren.R;

import app.core.content.model.ImageLocation;
import app.ui.click.ItemClickHelper;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.helper.ActivityHelper;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ModuleSelectorFragment extends BottomSheetDialogFragment {
    /**
     * Receives the adapter's rows on Done or on dismissal; it may stay null, and every call site
     * checks it.
     */
    private OnModuleSelectedListener listener;
    /**
     * Set in onCreate from the activity's application context, so every other method assumes
     * onCreate has already run.
     */
    public ApplicationContext appContext;
    /**
     * Rows from the last finished load, read by the span lookup; while it is null every cell takes
     * one column.
     */
    private List<ModuleItem> items;
    /**
     * Rebuilt from scratch on the background thread at each load.
     */
    private List<Module> modules = null;
    /**
     * Decides whether the footer with Done is shown, and whether the selection is reported by Done
     * or by onDismiss.
     */
    private boolean isEditable = false;
    /**
     * Feeds keyed by module id, refilled at each load and used to find each module's feed for its
     * images.
     */
    public Hashtable<Long, Feed> feedMap;
    /**
     * Last orientation seen; -1 until onActivityCreated reads the real one, so a later compare
     * only rebuilds the grid on a real change.
     */
    private int orientation = -1;

    private ObservableRecyclerView recyclerView;
    /**
     * Scroll state of the layout manager, captured before a rebuild or restored from the bundle,
     * and applied to the next layout manager created.
     */
    private Parcelable listState;
    /**
     * Written by createLayoutManager and read by the span lookup when a full-width row needs its
     * span.
     */
    private boolean isTablet;
    private ModuleSelectorAdapter adapter;
    private FButton doneButton;
    /**
     * Allowed module types; it must be set before the list loads, since each module's type is
     * checked against it.
     */
    private List<String> moduleTypes;

    public void setListener(OnModuleSelectedListener listener) {
        this.listener = listener;
    }

    public void setModuleTypes(List<String> moduleTypes) {
        this.moduleTypes = moduleTypes;
    }

    // Sets up the grid layout manager, item spacing and adapter
    private void setupGrid(boolean forceScroll) {
        // createLayoutManager needs the activity's window manager, so nothing is built while
        // detached.
        if (getActivity() == null) return;
        // With forceScroll the current position is captured before the old layout manager is
        // replaced, so the new one can restore it.
        if (forceScroll && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // createLayoutManager removes all decorations at its end, so the spacing is added after it
        // and does not stack up on repeated rebuilds.
        if (recyclerView.getLayoutManager() == null || forceScroll) {
            createLayoutManager();
            int spacing = DensityUtils.dpToPx(this.appContext, 3.0F);
            recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, DensityUtils.dpToPx(this.appContext, 0.0F), DensityUtils.dpToPx(this.appContext, 0.0F)));
        }

        // The adapter is made once with an empty list and a layout picked by theme value 1; its
        // rows arrive later through setItems.
        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {
                adapter = new ModuleSelectorAdapter(appContext, new ArrayList<>(), appContext.preferences.getTheme() == 1 ? R.layout.modulegrid_item : R.layout.modulegrid_item_white);
            }

            if (recyclerView.getAdapter() == null) {
                if (adapter != null) {
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any failure here is only logged; if it throws before the task starts, the list never
        // loads.
        try {
            final View rootView = getView();

            rootView.findViewById(R.id.viewFooter).setVisibility(isEditable ? View.VISIBLE : View.GONE);

            // Recording the starting orientation lets onResume and onConfigurationChanged skip a
            // rebuild when nothing changed.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // Use the recyclerView
            recyclerView = rootView.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);

            // The click handler reads the adapter, but clicks can only come from rows that the
            // adapter is already showing.
            setupItemClickListener();
            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isLightTheme()) {
                rootView.findViewById(R.id.card).setBackgroundColor(getResources().getColor(R.color.White));
            } else {
                rootView.findViewById(R.id.card).setBackgroundColor(getResources().getColor(R.color.HoloBlue));
            }
            doneButton = rootView.findViewById(R.id.btnDone);
            // In editable mode Done reports the rows; otherwise dismiss() leads to onDismiss,
            // which reports them instead.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEditable && listener != null) {
                        listener.onModulesSelected(adapter.getItems());
                    }
                    dismiss();
                }
            });

            // Started after the views exist, because the task's callbacks use recyclerView and the
            // fragment's adapter.
            new LoadModulesTask().execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ActivityHelper.applyConfiguration(getActivity());

            // Checks the orientation of the screen
            if (orientation != newConfig.orientation) {
                // Stored before the rebuild so a repeated call with the same orientation does
                // nothing.
                orientation = newConfig.orientation;
                setupGrid(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application object is an ApplicationContext; if it is not, the
        // fragment fails here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet's view and behavior only exist once the dialog is shown, so they are
        // configured in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
                // Opens fully expanded, skips the collapsed state and cannot be dragged, so the
                // user cannot drag it shut.
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                behaviour.setSkipCollapsed(true);
                behaviour.setHideable(true);
                behaviour.setDraggable(false);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent because the dialog supplies the container.
        return inflater.inflate(R.layout.fragment_moduleselector, null);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // In non-editable mode, the items are reported on every dismissal, including swipe or
        // back. In editable mode, this path is skipped, so Done does not report twice. Before the
        // list has loaded there is no adapter and nothing to report.
        if (!isEditable) {
            if (listener != null && adapter != null) {
                listener.onModulesSelected(adapter.getItems());
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The foreground flag lives on the shared app context, so it reflects whichever screen
        // last paused or resumed.
        this.appContext.isForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        this.appContext.isForeground = true;

        // Checks the orientation of the screen
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            setupGrid(true);
            orientation = this.getActivity().getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both checks are needed because this can run before onActivityCreated has found the list
        // or given it a layout manager.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            // The same key is read back in onViewStateRestored.
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    // Restore RecyclerView state
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Only kept for now; the state is applied when createLayoutManager next builds a
            // layout manager.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Index 0 is removed repeatedly because the remaining decorations shift down after each
     * removal.
     */
    private void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecorationAt(0);
    }

    private void createLayoutManager() {
        // Uses the display's full pixel width rather than the view's width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // The screen width in dp. For example, 1200 px at density
        // 2.0 gives 600 dp, which counts as a tablet and gets 4 columns. A width of 900 dp or more
        // gets 6 columns.
        float dpWidth = outMetrics.widthPixels / density;

        isTablet = dpWidth >= 600;
        int tabletSpanCount = 4;
        if (dpWidth >= 900) {
            tabletSpanCount = 6;
        }
        // Phones always get 3 columns. tabletSpanCount only applies to tablets.
        int spanCount = isTablet ? tabletSpanCount : 3;
        GridLayoutManager lm = new GridLayoutManager(appContext, spanCount);
        // The tablet column count is captured so the lookup can make full-width rows span all of a
        // tablet's columns.
        final int span = tabletSpanCount;
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions outside the loaded rows, or any position before the first load, take a
                // single column.
                if (items == null || position < 0 || position >= items.size()) return 1;
                ModuleItem item = items.get(position);
                // Header, group and search rows span the full width
                if (item.type != null && (item.type.equals("_HEADER") || item.type.equals("_GROUP") || item.type.equals("_SEARCH"))) {
                    // On a 900 dp tablet a header takes all 6 columns, and on a phone all 3, so it
                    // fills its row.
                    return isTablet ? span : 3;
                }
                return 1;
            }
        });

        // The saved position is applied before the manager is attached, so the list opens where it
        // was.
        if (listState != null) {
            lm.onRestoreInstanceState(listState);
        }

        recyclerView.setLayoutManager(lm);
        // Clears every decoration; callers that want spacing add it after this returns.
        removeItemDecorations();
    }

    private void setupItemClickListener() {
        ItemClickHelper.from(recyclerView).setItemClickListener(
                (view, position, v) -> {
                    toggleItemSelection(position);
                }
        );
    }

    private void toggleItemSelection(int position) {
        // Flips the flag on the row object and hands it back to the adapter so the cell redraws.
        ModuleItem m = adapter.getItem(position);
        m.isSelected = !m.isSelected;
        adapter.updateItem(m);

        // Counts over every row, group and header rows included; three modules plus those two rows
        // give a total of 5, so with two ticked the button reads the done text plus "(2/5)".
        List<ModuleItem> allItems = adapter.getItems();
        int selected = 0;
        for (ModuleItem item : allItems) {
            if (item.isSelected) {
                selected++;
            }
        }

        doneButton.setText(getString(R.string.done)+" ("+selected+"/"+allItems.size()+")");
    }

    /**
     * Runs the load in three steps: onPreExecute on the main thread, doInBackground for database
     * work, and onPostExecute to publish the rows.
     */
    public class LoadModulesTask extends BackgroundTask<Void, Void, Void> {

        /**
         * A new list is built in each run and handed to the fragment only in onPostExecute.
         */
        public List<ModuleItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // On the first run the adapter is still null, so attaching is left to setupGrid in
            // onPostExecute.
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
                if (recyclerView.getLayoutManager() == null) {
                    createLayoutManager();
                }
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            // A failure anywhere is only logged, so items may end up null or partly built and is
            // still passed on.
            try {
                //load all modules
                List<Module> allModules = appContext.databaseManager.getModules();
                List<Feed> feeds = appContext.databaseManager.getFeeds();
                // The map is cleared and reused instead of replaced, so any other holder of
                // feedMap sees the new contents.
                if (feedMap == null) {
                    feedMap = new Hashtable<Long, Feed>();
                } else {
                    feedMap.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        // One feed per module id; a later feed with the same id replaces the
                        // earlier one.
                        feedMap.put(feed.getModuleId(), feed);
                    }
                }

                // Index modules by guid
                Hashtable<String, Module> moduleMap = new Hashtable<String, Module>();
                for (Module module : allModules) {
                    moduleMap.put(module.getGuid(), module);
                }

                // Build group of Feed,FeedGroup,Forum pages
                List<Module> unGroupedModules = new ArrayList<Module>();
                List<Module> moduleFromPlaceHolders = new ArrayList<Module>();
                List<Module> feedFromPlaceHolders = new ArrayList<Module>();
                List<Module> forumFromPlaceHolders = new ArrayList<Module>();
                List<Module> pinModules = new ArrayList<Module>();
                List<Module> normalModules = new ArrayList<Module>();

                // Separate all modules
                for (Module module : allModules) {
                    if (module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")) {
                    }
                    // Feed and FeedGroup modules go to one list, Forum modules to another, and all
                    // the rest stay in order as ungrouped.
                    if (module.getType().equals("Feed") || module.getType().equals("FeedGroup")) {
                        feedFromPlaceHolders.add(module);
                    } else if (module.getType().equals("Forum")) {
                        forumFromPlaceHolders.add(module);
                    } else {
                        unGroupedModules.add(module);
                    }
                }

                // Re-order modules
                modules = new ArrayList<>();
                for (Module module : unGroupedModules) {
                    if (module.getType().equals("Placeholder")) {
                        // After the insert the feed list is cleared, so a second matching
                        // placeholder adds nothing.
                        if (appContext.metadata.MetadataSetting.ExploreFeedModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                            for (Module groupedFeedModule : feedFromPlaceHolders) {
                                groupedFeedModule.setGroupName(module.getGroupName());
                                modules.add(groupedFeedModule);
                            }
                            feedFromPlaceHolders.clear();
                            moduleFromPlaceHolders.clear();
                        }
                        // This is placeholder for the forum, insert only & remove forum at
                        // the same time when it's placeholder.

                        if (appContext.metadata.MetadataSetting.ExploreForumModuleGuid != null && module.getGuid().equals(appContext.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                            for (Module groupedForumModule : forumFromPlaceHolders) {
                                groupedForumModule.setGroupName(module.getGroupName());
                                modules.add(groupedForumModule);
                            }
                            forumFromPlaceHolders.clear();
                        }
                    }
                    // Modules created by the user are left out
                    else if (!module.getIsCreatedByUser()) {
                        modules.add(module);
                    }
                }

                // add back ungrouped feed pages
                if (feedFromPlaceHolders.size() > 0) {
                    modules.addAll(0, feedFromPlaceHolders);
                    feedFromPlaceHolders.clear();
                }

                // add back forum pages
                if (forumFromPlaceHolders.size() > 0) {
                    modules.addAll(0, forumFromPlaceHolders);
                    forumFromPlaceHolders.clear();
                }

                // A stable split: sticky-on-top and not-added modules first, then added ones, each
                // group keeping its order.
                for (Module module : modules) {

                    if (module.getIsStickyOnTop()) {
                        pinModules.add(module);
                    } else if (!module.getIsAdded()) {
                        pinModules.add(module);
                    } else {
                        normalModules.add(module);
                    }
                }
                modules.clear();
                modules.addAll(pinModules);
                modules.addAll(normalModules);


                items = new ArrayList<>();
                // Every list opens with one group row titled with the default page string.
                items.add(new ModuleItem(appContext.getResources().getString(R.string.default_page), "", "_GROUP", null, null, "_GROUP", false, null, false, false));
                ModuleItem lastModuleItem = null;
                if (modules != null && modules.size() > 0) {
                    for (int i = 0; i < modules.size(); i++) {
                        final Module module = modules.get(i);

                        boolean isValidType = false;
                        // A module is kept only if its type equals one of moduleTypes; a null
                        // moduleTypes throws here and is caught below.
                        for (String moduleType : moduleTypes) {
                            if (moduleType.equals(module.getType())) {
                                isValidType = true;
                            }
                        }
                        if (!isValidType) {
                            continue;
                        }
                        // A missing icon gets a default chosen by type, with the feed icon for any
                        // type not listed.
                        if (module.getIcon() == null) {
                            // Default icon by module type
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
                            // replace swaps every ".png" in the name, so "home.png" becomes
                            // "home.webp".
                            if (module.getIcon().endsWith(".png")) {
                                module.setIcon(module.getIcon().replace(".png", ".webp"));
                            }
                        }

                        // Set images
                        Feed f = feedMap.get(module.getModuleId());
                        ArrayList<String> images = appContext.getImages(module, f, ImageLocation.Launcher);

                        // An item starts out selected when its module is added, the flag the
                        // selection saves.
                        final ModuleItem item = new ModuleItem(ModuleNames.getDisplayName(appContext, module.getName()), module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), module.getIsStickyOnTop(), images, module.getIsAdded(), module.getIsAdded());
                        items.add(item);
                        lastModuleItem = item;
                    }

                    // Only the last module row that was kept is marked as the end of its group; if
                    // none was kept, no row is marked.
                    if (lastModuleItem != null) {
                        lastModuleItem.isLastInGroup = true;
                    }
                }

                // Add trailing header row at the very last
                items.add(new ModuleItem("", null, "_HEADER", null, null, "_HEADER", false, null, false, false));
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The fragment may have been detached while the task ran, and then the results are
                // dropped.
                if (!isAdded()) {
                    return;
                }

                // The fragment's list is set before setupGrid so the span lookup can already see
                // the new rows.
                ModuleSelectorFragment.this.items = items;
                // With false, only what is missing is created, and the existing scroll position is
                // kept.
                setupGrid(false);
                if (adapter != null) {
                    adapter.setItems(items);
                }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Receives the adapter's full row list, group and header rows included, each with its
     * isSelected flag.
     */
    public interface OnModuleSelectedListener {
        void onModulesSelected(List<ModuleItem> items);
    }

    /**
     * One grid row; isLastInGroup starts false and is set only by the loader.
     */
    public class ModuleItem {
        public String title;
        public List<String> images;
        public String type;
        public Long moduleId;
        public String guid;
        public boolean isSelected;
        public boolean isLastInGroup;

        public ModuleItem(String title, String status, String type, Long moduleId, String icon, String guid, boolean pinned, List<String> images, boolean isAdded, boolean isOnBottomBar) {
            this.title = title;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            // The starting tick comes from the last constructor argument.
            this.isSelected = isOnBottomBar;
        }
    }
}
