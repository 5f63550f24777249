/*
 * Shows a scrollable list of feed items that have a media enclosure, picked by a PlaylistFilter,
 * and lets the user play, star, mark read, reset progress, download and delete them. LoadItemsTask
 * reads the first 50 rows off the main thread, rebuilds the feed lookup table, pads the list with
 * null slots and hands it to an ExoMediaPlaylistAdapter. An endless-scroll listener then runs
 * LoadMoreTask for further 50-row pages until a short page sets allLoaded. Taps play an item, and
 * long presses open a bottom-sheet menu whose actions start toggle or delete tasks that change the
 * item in memory and in the database, then redraw its row. refreshDownloadStates syncs visible
 * rows with the download tracker and the playing item while the player sheet is expanded.
 */
package com.wellaren.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.exoplayer.DownloadTracker;
import com.wellaren.exoplayer.ExoDownLoadManger;
import com.wellaren.fragment.adapter.ExoMediaPlaylistAdapter;
import com.wellaren.metadata.MetadataModuleFeed;
import com.wellaren.view.ListSpacingDecoration;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.wellaren.R;

import app.core.helper.ActivityHelper;
import common.base.config.Constants;
import app.core.base.BackPressHandler;
import app.ui.click.ItemClickHelper;
import app.core.helper.BackgroundTask;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import common.widget.bottomsheet.menu.BottomSheetMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Setup runs in two lifecycle steps: onCreate casts the host to ApplicationContext and
 * MainActivity, so the fragment only works inside MainActivity, and onActivityCreated binds the
 * views and starts the first load.
 */
public class ExoMediaPlaylistFragment extends Fragment implements BackPressHandler {

    /**
     * Each constant selects one query. All matches any enclosure, Video and Audio match an
     * EnclosureType substring, Channel is limited to appContext.selectedFeedId, Favorite needs
     * IsStar, Download needs an id known to the download tracker, and History needs a PlayDate.
     * Every query excludes rows with IsDeleted set.
     */
    public enum PlaylistFilter {
        All,
        Video,
        Audio,
        Channel,
        Favorite,
        Download,
        History
    }

    private ApplicationContext appContext;
    private ObservableRecyclerView recyclerView;

    /**
     * Handed to the recycler view in onActivityCreated, so it must be assigned before that runs to
     * have any effect.
     */
    ObservableScrollViewCallbacks scrollCallbacks;
    MainActivity mainActivity;
    TextView emptyTextView;
    /**
     * Public so the owner can choose the list. A null value makes LoadItemsTask skip every query.
     */
    public PlaylistFilter filter;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private ExoMediaPlaylistAdapter adapter;
    private GridLayoutManager layoutManager;
    private LoadItemsTask loadItemsTask;
    /**
     * Maps feed id to Feed for the adapter. It is created once and reused across reloads, with
     * entries overwritten by id on each load.
     */
    Hashtable<Long, Feed> feedsById;
    /**
     * Stays at -1 until onActivityCreated reads the configuration. getItemSpacing compares it
     * against landscape.
     */
    private int orientation = -1;
    /**
     * Read only by populateAdapter, which measures the display only when this equals landscape.
     */
    private int initialOrientation = -1;
    /**
     * Base spacing in dp for the list decoration and the adapter padding. At 0 the adapter gets
     * dpToPx(0.0) as its padding.
     */
    private int spacing = 0;
    /**
     * Zero-based page number for paging. LoadItemsTask resets it to 0, and LoadMoreTask increments
     * it before querying, so the offset is pageIndex * 50.
     */
    private int pageIndex;
    private int loadedCount;
    /**
     * Once true, LoadMoreTask skips its query. It is set when a page returns fewer than 50 rows
     * and cleared on every full reload.
     */
    private boolean allLoaded;

    /**
     * Fetches the next 50-row page for the current filter and appends it to the adapter. Only one
     * instance runs at a time because the scroll listener only creates a new one when the previous
     * task is absent, pending or finished.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The increment happens before the allLoaded check, so it runs on every call. The
                // first call asks for offset 50 and the second for offset 100.
                pageIndex++;
                // The adapter must exist, because onPostExecute appends to it.
                if (adapter != null && !allLoaded) {
                    switch (filter) {
                        case All:
                            items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", 50, pageIndex * 50L, false);
                            break;
                        case Video:
                            items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND EnclosureType LIKE '%video%' AND IsDeleted = 0", 50, pageIndex * 50L, false);
                            break;
                        case Audio:
                            items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND EnclosureType LIKE '%audio%' AND IsDeleted = 0", 50, pageIndex * 50L, false);
                            break;
                        case Channel:
                            items = appContext.databaseManager.getFeedItemsByFeed("EnclosureLink is not null AND IsDeleted = 0", appContext.selectedFeedId, 50, pageIndex * 50L, false);
                            break;
                        case Favorite:
                            items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND IsStar = 1 AND IsDeleted = 0", 50, pageIndex * 50L, false);
                            break;
                        case Download:
                            // The download ids come from the tracker on this background thread, so
                            // the page reflects the downloads known at query time.
                            items = appContext.databaseManager.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", 50, pageIndex * 50L, getDownloadIds(), false);
                            break;
                        case History:
                            items = appContext.databaseManager.getPlayedFeedItems("EnclosureLink is not null AND PlayDate IS NOT NULL AND IsDeleted = 0", 50, pageIndex * 50L);
                            break;
                    }
                }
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

            try {
                // A page of 50 rows leaves paging open. A page of 37 rows or an empty page marks
                // the list complete. A null result, for example after a failed query, also ends
                // paging.
                if (items == null || items.size() == 0)
                    allLoaded = true;
                else {
                    if (items.size() < 50)
                        allLoaded = true;
                    // Appended pages get no null padding slots, unlike the first page built in
                    // LoadItemsTask. loadedCount then tracks the adapter size, including those
                    // slots.
                    adapter.addItems(items);
                    loadedCount = adapter.getItemCount();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }


    /**
     * Runs a full reload: it resets paging, queries the first 50 rows for the filter, refreshes
     * the shared feed list and feedsById, then either builds the adapter or replaces its items.
     */
    public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {

        List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The empty message is hidden while loading and shown again in onPostExecute only if
            // the result has no rows.
            emptyTextView.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (filter == null)
                    return null;

                // allLoaded and pageIndex are reset on every full reload so that paging starts again.
                allLoaded = false;
                pageIndex = 0;
                switch (filter) {
                    case All:
                        items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND IsDeleted = 0", 50, 0, false);
                        break;
                    case Video:
                        items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND EnclosureType LIKE '%video%' AND IsDeleted = 0", 50, 0, false);
                        break;
                    case Audio:
                        items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND EnclosureType LIKE '%audio%' AND IsDeleted = 0", 50, 0, false);
                        break;
                    case Channel:
                        // Without a selected feed there is nothing to show, so an empty list is
                        // used instead of querying with a null id.
                        if (appContext.selectedFeedId != null)
                            items = appContext.databaseManager.getFeedItemsByFeed("EnclosureLink is not null AND IsDeleted = 0", appContext.selectedFeedId, 50, 0, false);
                        else
                            items = new ArrayList<>();
                        break;
                    case Favorite:
                        items = appContext.databaseManager.getFeedItems("EnclosureLink is not null AND IsStar = 1 AND IsDeleted = 0", 50, 0, false);
                        break;
                    case Download:
                        items = appContext.databaseManager.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", 50, 0, getDownloadIds(), false);
                        break;
                    case History:
                        items = appContext.databaseManager.getPlayedFeedItems("EnclosureLink is not null AND PlayDate IS NOT NULL AND IsDeleted = 0", 50, 0);
                        break;
                }

                // The full feed list is fetched on each reload and shared through
                // appContext.metadata so that other screens see the same list.
                List<Feed> feedsAll = appContext.databaseManager.getFeeds();

                appContext.metadata.feeds = feedsAll;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // A null feed list empties the table. A non-null list only adds or replaces
                // entries by id.
                if (feedsAll != null) {
                    for (Feed feed : feedsAll) {
                        feedsById.put(feed.getFeedId(), feed);
                    }
                } else {
                    feedsById.clear();
                }

                // insert an empty slot after every eight items
                for (int i = 1; i < items.size(); i++, i = i + 8) {
                    items.add(i, null);
                }

            } catch (Exception ex) {
                // A failure here is only logged. items keeps whatever was assigned before the
                // exception.
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            try {
                // The adapter is built on the first load or when the recycler view lost it. Later
                // reloads keep the adapter and only swap its data.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    populateAdapter(true, items, false);
                } else {
                    adapter.setItems(items);
                }

                // show/hide
                if (adapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }

                emptyTextView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Cleared so that the next reload can be tracked again.
            loadItemsTask = null;
        }
    }

    /**
     * Holds the latest page task so the scroll listener can check its status before starting
     * another.
     */
    private LoadMoreTask loadMoreTask = null;


    /**
     * The listener needs a layout manager, so it is only registered after populateAdapter has
     * created one.
     */
    private void addEndlessScrollListener() {
        if (layoutManager != null) {
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int currentPage) {

                    // A running task blocks new page loads. Pending and finished tasks are
                    // replaced by a fresh instance, because a task object is only executed once.
                    if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        loadMoreTask = new LoadMoreTask();
                        loadMoreTask.execute();
                    }
                }
            });
        }
    }

    /**
     * Removing index 0 until none remain clears every decoration, so repeated calls to
     * populateAdapter do not stack spacing.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds a media adapter when isMedia is true, then installs a one-column grid, the paging
     * listener, a fresh spacing decoration and the click handlers. Callers pass the freshly loaded
     * items, including null slots.
     */
    private void populateAdapter(boolean isMedia, List<FeedItem> items, boolean isVideo) {
        // The display is measured only when the fragment started in landscape. Otherwise dpWidth
        // stays -1 and xlarge is false. For example, 1920 px at density 3 gives 640 dp, which is
        // above 600.
        Display disp = (initialOrientation == Configuration.ORIENTATION_LANDSCAPE) ? getActivity().getWindowManager().getDefaultDisplay() : null;
        DisplayMetrics outMetrics = (initialOrientation == Configuration.ORIENTATION_LANDSCAPE) ? new DisplayMetrics() : null;
        if (disp != null) {
            disp.getMetrics(outMetrics);
        }

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics != null ? (outMetrics.widthPixels / density) : -1;
        boolean xlarge = dpWidth > 600;
        if (isMedia) {

            // The last argument turns off an adapter option only for the History filter. feedsById
            // is passed by reference, so later reloads update the same table.
            adapter = new ExoMediaPlaylistAdapter(
                    appContext,
                    items,
                    null,
                    feedsById,
                    R.layout.feed_playlist_item,
                    DensityUtils.dpToPx(appContext, spacing / 2.0F),
                    false, true,
                    filter != PlaylistFilter.History);

        }

        // Always one column, whatever the display width.
        int columns = 1;

        layoutManager = new GridLayoutManager(appContext, columns);
        // The paging listener is bound to this new layout manager. That is why it is added each
        // time a new manager is created.
        addEndlessScrollListener();
        recyclerView.setLayoutManager(layoutManager);
        clearItemDecorations();
        int itemSpacing = getItemSpacing();
        // The vertical spacing depends on orientation and parent fragment at the moment of
        // populating. Later rotations do not recompute it until the next populate.
        recyclerView.addItemDecoration(new ListSpacingDecoration(spacing, itemSpacing, itemSpacing));
        bindItemListeners();

    }

    /**
     * Picks the item spacing in pixels. Under a DownloadTabFragment parent it is 98 dp in
     * landscape or 106 dp otherwise, and elsewhere it is 52 dp or 60 dp. Any non-landscape value,
     * including the initial -1, counts as portrait.
     */
    private int getItemSpacing() {

        if (getParentFragment() instanceof DownloadTabFragment) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return DensityUtils.dpToPx(appContext, 98);
            }
            return DensityUtils.dpToPx(appContext, 106);

        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return DensityUtils.dpToPx(appContext, 52);
        }
        return DensityUtils.dpToPx(appContext, 60);

    }

    /**
     * Adapter positions map one-to-one to list positions.
     */
    private int resolvePosition(int position) {
        return position;
    }

    /**
     * Returns null for the padding slots that LoadItemsTask inserts, so every caller checks for
     * null.
     */
    private FeedItem getItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the ids of all downloads known to the tracker. toggleDownload stores each feed item
     * id as text in the request id, so Long.valueOf turns it back into a feed item id. A
     * non-numeric id throws and is caught by the calling task.
     */
    private List<Long> getDownloadIds() {
        List<Long> downloadsIds = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null)
                downloadsIds.add(Long.valueOf(download.request.id));
        }
        return downloadsIds;
    }

    /**
     * A tap on a padding slot does nothing. Otherwise the read flag is set in memory and playback
     * starts through mediaManager.
     */
    private void markItemRead(int position) {
        FeedItem item = adapter.getItem(position);
        if (item == null)
            return;

        item.setIsRead(true);
        appContext.mediaManager.play(item);
    }

    /**
     * The item is read before the download menu is built. A padding slot has no menu.
     */
    private void showItemMenu(int position) {

        // The item is fetched from the adapter by position. Its download entry, looked up by media
        // URL, decides which ids are collected for inflateMenu.
        final FeedItem feedItem = adapter.getItem(position);
        if (feedItem == null)
            return;
        final int feedItemMenuRes = R.menu.playlist_item;

        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), (appContext.themeManager.isDarkTheme() ? R.style.MenuSheetDialog_Dark : R.style.MenuSheetDialog_Light));
        final BottomSheetMenu menu = new BottomSheetMenu(getActivity(), BottomSheetMenu.MenuStyle.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed before the action runs, so actions that open another
                // sheet, such as toggleDownload, do not appear on top of it.
                if (dialog.isShowing())
                    dialog.dismiss();

                if (item.getItemId() == R.id.feed_item_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feed_item_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feed_item_played) {
                    toggleProgress(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_offline_download) {
                    toggleDownload(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete_download) {

                    // After each download action the row is redrawn from the adapter, so its
                    // download indicator matches the new state.
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;

                } else if (item.getItemId() == R.id.menu_resume_download) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;

                } else if (item.getItemId() == R.id.menu_pause_download) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;

                } else if (item.getItemId() == R.id.feed_item_delete) {

                    // Deletion runs through deleteItem, which looks the item up again by position
                    // and shows an undo Snackbar.
                    deleteItem(position);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> items = new ArrayList<>();

        // Without a download manager the method returns before the dialog is shown, so no menu
        // appears at all.
        if (ExoDownLoadManger.getSingle() == null)
            return;


        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
        // With no download entry, the resume, pause and delete download ids are collected. With an
        // entry, the offline download id is always collected, plus ids that depend on the state:
        // resume for downloading, pause for failed, stopped or queued, and both for completed.
        if (download == null) {
            items.add(R.id.menu_resume_download);
            items.add(R.id.menu_pause_download);
            items.add(R.id.menu_delete_download);
        } else {
            items.add(R.id.menu_offline_download);
            if (download.state == Download.STATE_DOWNLOADING) {
                items.add(R.id.menu_resume_download);
            }
            if ((download.state == Download.STATE_FAILED) || (download.state == Download.STATE_STOPPED) || (download.state == Download.STATE_QUEUED)) {
                items.add(R.id.menu_pause_download);
            }
            if (download.state == Download.STATE_COMPLETED) {
                items.add(R.id.menu_resume_download);
                items.add(R.id.menu_pause_download);
            }

        }

        menu.inflateMenu(feedItemMenuRes, items);
        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_sheet_background_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_sheet_background_light);
        }

        // On show the sheet skips the collapsed state and opens fully, so the whole menu is
        // visible at once.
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
        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * The in-memory flag blocks a second delete of the same object while the first is still
     * pending. The database write and the undo Snackbar come from DeleteItemTask.
     */
    public void deleteItem(int position) {
        final FeedItem feedItem = getItem(position);
        if (feedItem == null)
            return;
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);

            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a fresh full reload, which resets paging and replaces the adapter's items.
     */
    public void reloadItems() {
        new LoadItemsTask().execute();
    }

    /**
     * A tap plays the item through markItemRead, and a long press opens the item menu and reports
     * the event as consumed.
     */
    private void bindItemListeners() {
        ItemClickHelper.from(recyclerView).setItemClickListener((parent, position, v) -> {

            markItemRead(position);

        });
        ItemClickHelper.from(recyclerView).setItemLongClickListener((parent, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * When the item already has a download entry, this opens a second sheet for managing it.
     * Otherwise it starts a new download and redraws the row. A padding slot or a missing download
     * manager ends the call early.
     */
    private void toggleDownload(final int position) {
        final FeedItem feedItem = getItem(position);
        if (feedItem == null)
            return;
        try {
            if (ExoDownLoadManger.getSingle() == null)
                return;


            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download != null) {

                // This sheet uses the download-only menu resource and offers the delete, resume
                // and pause actions.
                final int feedItemMenuRes = R.menu.playlist_item_download;

                final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), (appContext.themeManager.isDarkTheme() ? R.style.MenuSheetDialog_Dark : R.style.MenuSheetDialog_Light));
                final BottomSheetMenu menu = new BottomSheetMenu(getActivity(), BottomSheetMenu.MenuStyle.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (dialog.isShowing())
                            dialog.dismiss();


                        if (item.getItemId() == R.id.menu_delete_download) {
                            appContext.mediaManager.removeDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_resume_download) {
                            appContext.mediaManager.resumeDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;

                        } else if (item.getItemId() == R.id.menu_pause_download) {
                            appContext.mediaManager.pauseDownload(feedItem);
                            adapter.refreshItem(feedItem);
                        }
                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

                List<Integer> items = new ArrayList<>();
                // The ids collected follow the same state rules as in showItemMenu, without the
                // offline download entry.
                if (download.state == Download.STATE_DOWNLOADING) {
                    items.add(R.id.menu_resume_download);
                }
                if ((download.state == Download.STATE_FAILED) || (download.state == Download.STATE_STOPPED) || (download.state == Download.STATE_QUEUED)) {
                    items.add(R.id.menu_pause_download);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    items.add(R.id.menu_resume_download);
                    items.add(R.id.menu_pause_download);
                }

                menu.inflateMenu(feedItemMenuRes, items);
                if (appContext.themeManager.isDarkTheme()) {
                    menu.setBackgroundResource(R.drawable.menu_sheet_background_dark);
                } else {
                    menu.setBackgroundResource(R.drawable.menu_sheet_background_light);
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
                dialog.setContentView(menu);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();


                // Returning here keeps an existing download from being requested again.
                return;
            }
            // The request id is the feed item id as text, which getDownloadIds later parses back.
            // The title and media URL come from the item, and "mp4" is passed as the format
            // argument.
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            adapter.refreshItem(feedItem);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    private void showLoading() {
    }

    private void hideLoading() {

    }

    /**
     * Flips the star flag. The item is read by position on the main thread in onPreExecute, then
     * changed in memory and in the database in the background, and its row is redrawn afterwards.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        FeedItem feedItem;
        int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
            try {
                // Reading the item here keeps adapter access on the main thread. A padding slot
                // leaves feedItem null, and doInBackground then does nothing.
                feedItem = getItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (feedItem == null)
                    return null;

                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.databaseManager.updateIsStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.databaseManager.updateIsStar(feedItem.getFeedItemId(), true);
                    // Starring can also mark the item unread, when the preference for that is on.
                    // Unstarring never changes the read flag.
                    if (appContext.preferences.isUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.databaseManager.updateIsRead(feedItem, false);
                    }
                }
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

            hideLoading();
            adapter.refreshItem(feedItem);

        }
    }

    /**
     * Toggles playback progress between finished and not started, and keeps the read flag in step
     * with it, both in memory and in the database.
     */
    public class ToggleProgressTask extends BackgroundTask<Void, Void, Void> {
        FeedItem feedItem;
        int position;

        public ToggleProgressTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
            try {
                feedItem = getItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {

                // Four cases are checked in order. Duration 300 with position 300 counts as
                // finished, so the position is reset to 0 and the item marked unread. Duration 300
                // with position 120 jumps to 300 and marks the item read. With no usable duration,
                // a position such as 45 is reset to 0 and the item marked unread. Otherwise the
                // position becomes 1 and the item is marked read.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.databaseManager.updateIsRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.databaseManager.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), 0);
                } else if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                    feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                    if (!feedItem.getIsRead()) {
                        feedItem.setIsRead(true);
                        appContext.databaseManager.updateIsRead(feedItem, true);
                    }
                    appContext.databaseManager.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                    feedItem.setEnclosureCurrentPosition(0);
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.databaseManager.updateIsRead(feedItem, false);
                    }
                    appContext.databaseManager.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), 0);
                } else {

                    // With no usable duration, a position of 1 is stored as the finished marker,
                    // so the third case sees a value above 0 next time and resets it.
                    feedItem.setEnclosureCurrentPosition(1);
                    if (!feedItem.getIsRead()) {
                        feedItem.setIsRead(true);
                        appContext.databaseManager.updateIsRead(feedItem, true);
                    }
                    appContext.databaseManager.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded())
                return;

            hideLoading();
            adapter.refreshItem(feedItem);
        }

    }

    /**
     * Flips the read flag in memory and in the database, then redraws the row. It also asks
     * MainActivity to refresh its unread counts, because those counts depend on the flag.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        FeedItem feedItem;
        int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
            try {
                feedItem = getItem(position);
                if (feedItem == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.databaseManager.updateIsRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.databaseManager.updateIsRead(feedItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {

            if (!isAdded())
                return;

            hideLoading();
            adapter.refreshItem(feedItem);
            mainActivity.refreshUnreadCounts();

        }
    }

    /**
     * The three toggle helpers only start their tasks. Any exception thrown while starting one is
     * logged rather than propagated to the menu callback.
     */
    private void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void toggleProgress(int position) {
        try {
            new ToggleProgressTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Syncs download progress and play state into the visible rows, notifying only rows whose
     * values changed. It does nothing unless the player bottom sheet is expanded.
     */
    public void refreshDownloadStates() {

        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            DownloadTracker downloadTracker = null;
            if (ExoDownLoadManger.getSingle() != null) {
                downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            }

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (manager == null)
                return;

            int firstVisibleItem = manager.findFirstVisibleItemPosition();
            int lastVisibleItem = manager.findLastVisibleItemPosition();
            // Only positions between the first and last visible ones are checked, so rows scrolled
            // off screen are redrawn when they are bound again.
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                FeedItem item = adapter.getItem(i);
                // Null padding slots and items without a non-negative id are skipped.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {

                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // A row is redrawn only when the tracker's state or percentage differs
                            // from the cached values on the item, which keeps repeated calls
                            // cheap.
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                            }
                        } else {
                            // With no tracker entry the state becomes -1, unless it is already -1
                            // or -2, so those two values are left as they are.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                            }
                        }
                    }
                    // A row is redrawn when it starts or stops being the playing item. The check
                    // compares the item's own isPlaying flag with the id the app is currently
                    // playing.
                    if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)))
                        adapter.notifyItemChanged(i, item);

                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        if (item.playState != appContext.playState) {
                            item.playState = appContext.playState;
                            adapter.notifyItemChanged(i, item);
                        }
                    }
                    // While the app's playing id is the live-stream constant, each visible row
                    // takes the app's play state.
                    if (appContext.playingFeedItemId != null && appContext.playingFeedItemId == Constants.LIVESTREAMFEEDITEMID) {
                        if (item.playState != appContext.playState) {
                            item.playState = appContext.playState;
                            adapter.notifyItemChanged(i, item);
                        }
                    }
                }
            }
        }


    }

    /**
     * Binds the recycler view and empty text, applies the theme colours, shares the app-wide
     * recycled view pool and starts the first load. The player sheet behaviour is taken from the
     * activity here, and refreshDownloadStates depends on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();

            orientation = getActivity().getResources().getConfiguration().orientation;
            bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_player));

            recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(scrollCallbacks);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Sharing the app-wide pool lets row views be reused across lists that use the same
            // pool.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            if (appContext.themeManager.isDarkTheme()) {
                view.findViewById(R.id.rootLayout).setBackgroundColor(getResources().getColor(R.color.list_background_dark));
            } else {
                view.findViewById(R.id.rootLayout).setBackgroundColor(getResources().getColor(R.color.list_background_light));
            }

            emptyTextView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyTextView.setTextColor(getResources().getColor(R.color.text_dark_detail));
            } else {
                emptyTextView.setTextColor(getResources().getColor(R.color.text_light_detail));
            }
            new LoadItemsTask().execute();

            // initialOrientation is assigned after the load has started. populateAdapter reads it
            // later, when the task delivers its result.
            initialOrientation = getActivity().getResources().getConfiguration().orientation;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Reapplies the activity configuration and records the new orientation. getItemSpacing uses
     * that value on the next populate, while existing decorations keep their old spacing.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ActivityHelper.applyConfiguration(getActivity());
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    /**
     * Returning true for these four ids marks the selection as handled here. Other ids go to the
     * superclass, and so do all ids when an exception occurs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = resolvePosition(info.position);

            if (item.getItemId() == R.id.feed_item_star) {
                return true;
            } else if (item.getItemId() == R.id.feed_item_read) {
                return true;
            } else if (item.getItemId() == R.id.feed_item_info) {
                return true;
            } else if (item.getItemId() == R.id.feed_item_delete) {
                return true;
            }
            return super.onContextItemSelected(item);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Both casts throw if the host activity is not MainActivity or its application is not
     * ApplicationContext.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_list, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restores the scroll position captured on save before refreshing download and play states.
     * The restore needs a layout manager, so it only applies once populateAdapter has run.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listState != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
        refreshDownloadStates();
    }

    /**
     * The saved scroll state is kept between onSaveInstanceState or onViewStateRestored and the
     * next onResume.
     */
    private Parcelable listState = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is kept under "LIST_STATE_KEY", which onViewStateRestored reads.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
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
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Always returns false. The fragment takes no action of its own on a back press.
     */
    @Override
    public boolean handleBackPress() {
        return false;
    }

    /**
     * Writes the delete or undo to the database and updates the list. With showUndo set, the row
     * is removed and a Snackbar offers undo. Without it, the list is reloaded.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        private final boolean showUndo;
        private FeedItem feedItem;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The write is skipped when the item's feed module forbids deletion. showUndo is
                // passed as updateIsDeleted's second argument, so the first run and the undo run
                // differ only in that value.
                MetadataModuleFeed module = appContext.metadata.moduleFeeds.get(feedItem.getFeed().getFeedId());
                if (module == null || module.IsAllowDelete)
                    appContext.databaseManager.updateIsDeleted(feedItem, showUndo);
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

            // On the first delete only the one row is removed, so the list keeps its scroll
            // position.
            if (showUndo) {
                adapter.removeItem(feedItem);

                // The Snackbar stays up for 6000 ms. Its undo action starts a new task with
                // showUndo false.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator), "1 " + getResources().getString(R.string.deleted_item), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, view -> new DeleteItemTask(feedItem, false).execute());
                snackbar.show();
            } else {
                // The undo path reloads the whole list, because the restored item's original
                // position is not tracked.
                reloadItems();
            }
            hideLoading();
            mainActivity.refreshUnreadCounts();
        }
    }
}
