/*
 * Lists the media folders (MediaStore buckets) of one module's videos, audio or images, one entry
 * per bucket with its file count, and hands a tapped folder to the parent root fragment. Each
 * resume checks storage read permission and runs LoadFolderTask. That task queries MediaStore off
 * the main thread, then swaps in a new item list and adapter through applyLayout. applyLayout
 * builds a GridLayoutManager through setupGridLayout only when none is set, so toggleLayout and
 * orientation changes clear the manager first to force new spans and spacing. The scroll position
 * survives each rebuild through listState, which is saved before teardown and applied to the next
 * manager.
 */
package com.wellaren.fragment;

import android.Manifest;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.entity.mediastore.MediaStoreItem;
import com.wellaren.fragment.adapter.MediaLocalFolderAdapter;
import com.wellaren.view.GridEqualSpacingDecoration;
import com.wellaren.view.ListSpacingDecoration;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;

import app.ui.click.ItemClickHelper;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import pub.devrel.easypermissions.AfterPermissionGranted;

public class MediaLocalFolderFragment extends Fragment implements ObservableScrollViewCallbacks {

    public ApplicationContext appContext;
    public long moduleId;
    public Module module;
    public MainActivity mainActivity;
    /**
     * Orientation seen last, taken in onCreate; onConfigurationChanged rebuilds the layout only
     * when the new orientation differs from it.
     */
    public int lastOrientation = -1;

    public TextView emptyView;
    public ObservableRecyclerView recyclerView;
    public MediaLocalFolderAdapter adapter;
    /**
     * The folders the adapter shows. Each LoadFolderTask result replaces it.
     */
    public List<MediaStoreItem> items;

    /**
     * Set in onActivityCreated only when the parent is a MediaLocalRootFragment; while it is null,
     * taps on folders do nothing.
     */
    public OnMediaItemListener listener;
    /**
     * Layout manager scroll state, saved on pause, on save-instance and before each rebuild, and
     * applied when setupGridLayout next creates a manager.
     */
    public Parcelable listState;
    /**
     * Raises both column thresholds in setupGridLayout by twice its value in dp; it starts at 0.
     */
    public int itemPadding = 0;
    public GridLayoutManager layoutManager;

    /**
     * Receives the folder the user taps; notifyItemClicked passes it the adapter's item at the
     * tapped position.
     */
    public interface OnMediaItemListener {
        void onMediaItemSelected(MediaStoreItem item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            moduleId = getArguments().getLong("ModuleId");

            View view = getView();

            //BackgroundColor
            if (appContext.themeManager.isDarkTheme()) {
                view.findViewById(R.id.settingsLayout_scrollView).setBackgroundColor(getResources().getColor(R.color.apptheme_scroll_background_night));
            } else {
                view.findViewById(R.id.settingsLayout_scrollView).setBackgroundColor(getResources().getColor(R.color.apptheme_scroll_background));
            }

            recyclerView = view.findViewById(R.id.articleslist_list);

            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            emptyView = view.findViewById(R.id.empty_view);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.apptheme_textcolor_translucent_night));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.apptheme_textcolor_translucent_default));
            }
            // The empty view stays hidden until a load returns no folders.
            emptyView.setVisibility(View.GONE);


            if (getParentFragment() != null && getParentFragment() instanceof MediaLocalRootFragment) {
                listener = (MediaLocalRootFragment) getParentFragment();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        if (newOrientation != lastOrientation) {
            lastOrientation = newOrientation;

            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            // With the old manager still set, setupGridLayout would keep the old span count and
            // spacing.
            recyclerView.setLayoutManager(null);
            applyLayout(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        lastOrientation = getActivity().getResources().getConfiguration().orientation;

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frame_articleslist, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.option_menu_toggle_layout_list) {
            toggleLayout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem item = menu.findItem(R.id.option_menu_toggle_layout_list);

        //not allow switch
        if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
            item.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An overlay still showing from another screen is closed before the folders appear.
        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        // Folders are reloaded on every resume.
        checkPermRefresh();

        // Calls the activity's initialize only while the application context is not yet marked
        // initialized.
        if (!appContext.initialized) {
            mainActivity.initialize();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Kept until setupGridLayout next creates a layout manager, which applies it.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Computes the column count from the screen width in dp; when no manager is set, it installs
     * one with spacing decorations and restores listState, while the click listeners are attached
     * on every call.
     */
    public final void setupGridLayout() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Pixel width divided by density gives the width in dp, so the thresholds below hold on
        // any screen density.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Example with itemPadding 0: a width of 660 dp or more gives 2 columns, and a width
            // of 980 dp or more gives 3.
            columns = dpWidth >= itemPadding * 2 + 640 + 20 ? 2 : 1;
            columns = dpWidth >= itemPadding * 2 + 960 + 20 ? 3 : columns;
        }

        if (recyclerView.getLayoutManager() == null) {
            // The span count is columns × 2 for layout type 1 and columns × 3 otherwise; each
            // folder takes one span, so a 700 dp screen (2 columns) shows 4 tiles per row with
            // type 1 and 6 with any other type.
            layoutManager = new GridLayoutManager(appContext, appContext.preferences.getLayoutType() == 1 ? columns * 2 : columns * 3);
            recyclerView.setLayoutManager(layoutManager);


            final int finalColumns = columns;
            // Entries with view type 0 take up the whole row
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 0 takes the full span count and every other type takes 1; the
                    // loader sets view type 1 on each folder.
                    return items != null && items.get(position).viewType == 0 ? (appContext.preferences.getLayoutType() == 1 ? finalColumns * 2 : finalColumns * 3) : 1;
                }
            });

            // Example: with an extra header, the top spacing is 50 + 56 = 106 dp and the bottom 50
            // + 48 = 98 dp; without one, they are 56 and 48 dp.
            int headerSpace = mainActivity.hasExtraHeader() ? 50 : 0;
            int spacingTop = DensityUtils.dpToPx(appContext, headerSpace + 56);
            int spacingBottom = DensityUtils.dpToPx(appContext, headerSpace + 48);

            // Decorations from an earlier setup are removed so the spacing does not add up on each
            // rebuild.
            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }

            if (appContext.preferences.getLayoutType() == 1) {
                recyclerView.addItemDecoration(new GridEqualSpacingDecoration(DensityUtils.dpToPx(appContext, 10.0F), spacingTop, spacingBottom));
            } else {
                recyclerView.addItemDecoration(new ListSpacingDecoration(0, spacingTop, spacingBottom));
            }

            if (listState != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }
        }

        // Taps go to notifyItemClicked; long presses are consumed by returning true, and
        // onItemLongClicked does nothing with them.
        ItemClickHelper.from(recyclerView).setItemClickListener((rv, position, v) -> notifyItemClicked(position));

        ItemClickHelper.from(recyclerView).setItemLongClickListener((rv, position, v) -> {
            onItemLongClicked(position);
            return true;
        });

    }

    public final void onItemLongClicked(final int position) {

    }

    public final void toggleLayout() {
        // Any stored value other than 1 becomes 1, so the toggle always ends on type 0 or 1.
        if (appContext.preferences.getLayoutType() == 1) {
            appContext.preferences.setLayoutType(0);
        } else {
            appContext.preferences.setLayoutType(1);
        }
        // Clearing the adapter makes the reload build one with the tile layout of the new type.
        adapter = null;
        recyclerView.setAdapter(null);
        // a new layout manager takes the span count and spacing of the new layout type
        recyclerView.setLayoutManager(null);

        new LoadFolderTask().execute();
    }

    public final void notifyItemClicked(final int pos) {
        // Before the first load has set an adapter, or without a listener, a tap is ignored.
        if (listener != null && adapter != null) {
            listener.onMediaItemSelected(adapter.getItem(pos));
        }
    }

    @AfterPermissionGranted(1029)
    private void checkPermRefresh() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            new LoadFolderTask().execute();
        } else {
            EasyPermissions.requestPermissions(getActivity(), null, 1029, perms);
        }
    }

    /**
     * Queries MediaStore and groups the rows by bucket on a worker thread; onPostExecute installs
     * the result on the main thread.
     */
    public class LoadFolderTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Filled on the worker thread and handed to the fragment only in onPostExecute, so the
         * shown list does not change during a load.
         */
        public List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
        public Cursor cursor;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Also stored on the fragment so that updateTitle can read the module name.
                module = appContext.databaseManager.getModule(moduleId);
                // A module type other than the three below leaves cursor null; the loop then
                // throws, the exception is logged, and the empty list leads to the empty view.
                if (module.getType().equals("Local.Video")) {
                    String[] projection = new String[]{MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.DATA};
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // The columns are read by index below (0 bucket name, 1 bucket id, 2 file
                    // path), with the newest files first.
                    cursor = appContext.getContentResolver().query(uri, projection, MediaStore.Video.VideoColumns.BUCKET_ID + " IS NOT NULL", null, MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
                } else if (module.getType().equals("Local.Audio")) {
                    String[] projection = new String[]{MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME, MediaStore.Audio.AudioColumns.BUCKET_ID, MediaStore.Audio.AudioColumns.DATA};
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    cursor = appContext.getContentResolver().query(uri, projection, MediaStore.Audio.AudioColumns.BUCKET_ID + " IS NOT NULL", null, MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");
                } else if (module.getType().equals("Local.Image")) {
                    String[] projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.DATA};
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    cursor = appContext.getContentResolver().query(uri, projection, MediaStore.Images.ImageColumns.BUCKET_ID + " IS NOT NULL", null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                }

                // One entry per bucket, counting the files it holds
                Hashtable<String, MediaStoreItem> folders = new Hashtable<String, MediaStoreItem>();
                while (cursor.moveToNext()) {
                    MediaStoreItem smInfo = new MediaStoreItem();
                    smInfo.bucketId = cursor.getString(1);
                    smInfo.bucketName = cursor.getString(0);
                    smInfo.path = cursor.getString(2);
                    smInfo.viewType = 1;
                    smInfo.moduleType = module.getType();

                    // Hashtable rejects null keys, which the BUCKET_ID IS NOT NULL filter keeps
                    // out. Because rows come newest first, each entry keeps its bucket's newest
                    // path, and the folders are ordered by it. Example: rows from buckets A, B, A
                    // give [A count 2, B count 1].
                    if (!folders.containsKey(smInfo.bucketId)) {
                        smInfo.count = 1;
                        items.add(smInfo);
                        folders.put(smInfo.bucketId, smInfo);
                    } else {
                        folders.get(smInfo.bucketId).count++;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                // The cursor is closed on every path, also when reading a row threw.
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The fragment may have been detached while the task ran; its views are then left
                // alone.
                if (!isAdded()) {
                    return;
                }

                // the loaded folders replace the shown ones, in a new adapter
                MediaLocalFolderFragment.this.items = items;
                adapter = null;
                recyclerView.setAdapter(null);

                // Always true after the two lines above, so applyLayout builds a new adapter over
                // the new list, and a manager too if none is set.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    applyLayout(false);
                }

                // An empty result hides the list and shows the empty view, and the new adapter is
                // not attached.
                if (adapter.getItemCount() == 0) {
                    //show no item
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                updateTitle();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Sets the toolbar title from the module's display name; it does nothing before a load has set
     * module, and it logs only exceptions that carry a message.
     */
    public void updateTitle() {
        try {
            if (module != null) {
                String title = ModuleNames.getDisplayName(appContext, module.getName());

                mainActivity.setToolbarTitle(title);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Shared by the load, toggle and orientation paths. When forced, it saves the scroll state,
     * and it rebuilds the manager when none is set or when forced. It creates an adapter when
     * either field or attached adapter is missing, but attaching is left to the caller.
     */
    public final void applyLayout(boolean forceOrientationChange) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (forceOrientationChange && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        if (recyclerView.getLayoutManager() == null || forceOrientationChange) {
            setupGridLayout();
        }

        if (adapter == null || recyclerView.getAdapter() == null) {
            // The adapter reads the items list directly; each load hands it a new list and builds
            // a new adapter.
            if (appContext.preferences.getLayoutType() == 1) {
                // Layout type 1 uses the grid tile layout; other types use the plain tile.
                adapter = new MediaLocalFolderAdapter(appContext, items, R.layout.media_local_folder_tile_grid);
            } else {
                adapter = new MediaLocalFolderAdapter(appContext, items, R.layout.media_local_folder_tile);
            }
        }
    }
}
