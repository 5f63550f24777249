/*
 * Lists the files held by the app's local file manager in a grid, loads them with LoadFilesTask
 * and puts the result into a DownloadLocalAdapter. Tapping an item opens it by MIME type: video
 * and audio go to the app's media manager, images go to ImageViewerActivity with every image in
 * the list, other types go to a system chooser, and a file with no known type gets the open-as
 * dialog. A long press, or the view click reported by the adapter, opens a menu to share, delete,
 * cancel a running download, or open the file as a chosen type. The list reloads on first setup,
 * on each resume once storage read permission is granted, on pull-to-refresh, on a sort change and
 * from the refresh menu item. downloadId is shared state: isDownloading sets it while the item
 * menu is built, and cancelDownload later reads it.
 */
package com.wellaren.fragment;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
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
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.adapter.DownloadLocalAdapter;
import com.wellaren.view.ListSpacingDecoration;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;

import g.common.data.LocalFileManager;
import app.core.helper.BackgroundTask;
import app.core.support.MenuUtils;
import g.common.helper.MimeTypeUtils;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.ui.click.ItemClickHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Acts as the swipe layout's refresh listener and as the recycler's scroll callback target, which
 * shows or hides the toolbar.
 */
public class DownloadLocalFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public DownloadLocalAdapter adapter;
    public ObservableRecyclerView recyclerView;
    public TextView emptyTextView;
    public ApplicationContext applicationContext;
    public MainActivity mainActivity;
    /**
     * Starts at -1, meaning no configuration change has been seen yet. Until then getItemSpacing
     * uses its portrait values, because -1 never equals the landscape constant.
     */
    public int orientation = -1;
    /**
     * Layout manager state kept between dropping the layout manager and building a new one;
     * setupAdapter restores it once and then clears it.
     */
    public Parcelable listState;
    /**
     * DownloadManager row id of the running download matched by the last isDownloading call, or -1
     * when that call matched nothing.
     */
    public int downloadId = -1;

    /**
     * These static helpers forward to the instance members, so code that holds only a fragment
     * reference, such as LoadFilesTask and the dialog callbacks, can reach them.
     */
    public static DownloadLocalAdapter getAdapter(DownloadLocalFragment fragment) {
        return fragment.adapter;
    }

    public static TextView getEmptyTextView(DownloadLocalFragment fragment) {
        return fragment.emptyTextView;
    }

    public static void shareFile(DownloadLocalFragment fragment, int position) {
        fragment.shareFile(position);
    }

    public static void confirmDelete(DownloadLocalFragment fragment, int position) {
        fragment.confirmDelete(position);
    }

    public static void cancelDownload(DownloadLocalFragment fragment, int position) {
        fragment.cancelDownload(position);
    }

    public static void showOpenAsDialog(DownloadLocalFragment fragment, File file) {
        fragment.showOpenAsDialog(file);
    }

    public static MultiSwipeRefreshLayout getSwipeRefreshLayout(DownloadLocalFragment fragment) {
        return fragment.swipeRefreshLayout;
    }

    public static void openWithMimeType(DownloadLocalFragment fragment, File file, String mimeType) {
        fragment.openWithMimeType(file, mimeType);
    }

    public static ObservableRecyclerView getRecyclerView(DownloadLocalFragment fragment) {
        return fragment.recyclerView;
    }

    public static void setupAdapter(DownloadLocalFragment fragment, boolean createAdapter, List<File> files) {
        fragment.setupAdapter(createAdapter, files);
    }

    /**
     * If the adapter has no file at this position, openFileByType fails inside its try block and
     * the error is only logged.
     */
    public final void handleItemClick(int position) {
        File file = adapter.getFile(position);
        openFileByType(file);
    }

    public final void handleItemLongClick(int position) {
        showItemMenu(position);
    }

    public final void showOpenAsDialog(final File file) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.open_as);
            builder.items(R.array.download_open_as_types);
            builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                    switch (position) {
                        case 0:
                            openWithMimeType(file, "text/*");
                            break;
                        case 1:
                            openWithMimeType(file, "audio/*");
                            break;
                        case 2:
                            openWithMimeType(file, "video/*");
                            break;
                        case 3:
                            openWithMimeType(file, "image/*");
                            break;
                        default:
                            openWithMimeType(file, "*/*");
                            break;
                    }
                }
            });
            builder.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The file is exposed as a content URI through FileProvider, with authority
     * "<package>.provider", and the chooser gets read permission on it. setDataAndType sets the
     * final type, and no try block wraps this method.
     */
    public final void openWithMimeType(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimeType);
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
    }

    /**
     * Uses the MIME type found from the file path to pick how to open the file. Any exception,
     * including one from a null file, is logged and the file is not opened.
     */
    public final void openFileByType(File file) {
        try {
            String mimeType = MimeTypeUtils.getMimeType(file.getPath());
            if (!TextUtils.isEmpty(mimeType)) {
                // The checks use substring matching, so a type such as "video/mp4" goes to the
                // first branch. Video and audio are both handed to the media manager.
                if (mimeType.contains("video")) {
                    applicationContext.mediaManager.play(file);
                } else if (mimeType.contains("audio")) {
                    applicationContext.mediaManager.play(file);
                } else if (mimeType.contains("image")) {
                    // Builds the gallery from every image file in adapter order. selectedPos
                    // counts only images: for a list [a.jpg, b.mp3, c.png], tapping c.png gives
                    // IMAGE_LINKS [a.jpg, c.png] and SELECTED_POSITION 1.
                    ArrayList<String> imageLinks = new ArrayList<>();
                    int selectedPos = 0;
                    int currentIndex = 0;
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        File tmpFile = adapter.getFile(i);
                        if (tmpFile != null) {
                            String tmpPath = tmpFile.getPath();
                            String tmpMime = MimeTypeUtils.getMimeType(tmpPath);
                            if (tmpMime.contains("image")) {
                                imageLinks.add(tmpPath);
                                if (tmpPath.equals(file.getPath())) {
                                    selectedPos = currentIndex;
                                }
                                currentIndex++;
                            }
                        }
                    }
                    // The viewer gets empty share fields and the download option turned off, so it
                    // only browses these local paths.
                    Intent intent = new Intent(applicationContext, ImageViewerActivity.class);
                    intent.putExtra("SHARE_TITLE", "");
                    intent.putExtra("SHARE_URL", "");
                    intent.putExtra("SHOW_GALLERY_BUTTON", true);
                    intent.putExtra("SELECTED_POSITION", selectedPos);
                    intent.putExtra("SHOW_DOWNLOAD", false);
                    intent.putStringArrayListExtra("IMAGE_LINKS", imageLinks);
                    startActivityForResult(intent, 10013);
                } else {
                    // Types other than video, audio and image go to a system chooser, through the
                    // same FileProvider URI scheme, with read permission granted.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String applicationId = getActivity().getPackageName();
                    Uri uri = FileProvider.getUriForFile(getActivity(), applicationId + ".provider", file);
                    intent.setDataAndType(uri, mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    applicationContext.startActivity(Intent.createChooser(intent, ""));
                }
            } else {
                // With no MIME type known, the user picks one in the open-as dialog.
                showOpenAsDialog(file);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Runs only when setupAdapter installs a new layout manager. The long-click handler returns
     * true, which marks the event as handled.
     */
    public final void setupItemListeners() {
        ItemClickHelper.from(recyclerView).setItemClickListener((parent, position, itemView) -> handleItemClick(position));
        ItemClickHelper.from(recyclerView).setItemLongClickListener((parent, position, itemView) -> {
            handleItemLongClick(position);
            return true;
        });
    }

    public final void shareFile(int position) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            File file = adapter.getFile(position);
            if (file == null) {
                return;
            }
            shareIntent.setType("*/*");
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The saved sort index is preselected. Choosing a row stores its index and reloads, and
     * LoadFilesTask reads 0 as name, 1 as date and 2 as size.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.download_sort_orders);
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items, applicationContext.preferences.getDownloadSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applicationContext.preferences.setDownloadSortOrder(which);
                    new LoadFilesTask().execute();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Finds the views in the layout inflated by onCreateView, wires refresh and scroll callbacks,
     * tints the root for the theme, and starts the first load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        emptyTextView = getView().findViewById(R.id.empty);
        recyclerView = getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Scroll gestures from the list reach onUpOrCancelMotionEvent, which toggles the toolbar.
        recyclerView.setScrollViewCallbacks(this);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);

        if (applicationContext.themeManager.isDarkTheme()) {
            view.findViewById(R.id.rootLayout).setBackgroundColor(getResources().getColor(R.color.list_background_dark));
        } else {
            view.findViewById(R.id.rootLayout).setBackgroundColor(getResources().getColor(R.color.list_background_light));
        }

        // The adapter and layout manager are created only when this load returns a non-empty list.
        new LoadFilesTask().execute();
    }

    /**
     * On an orientation change, the scroll state is saved and the layout manager removed, so
     * setupAdapter builds a new grid whose column count and spacing fit the new width. If
     * orientation is unchanged, the existing layout manager stays and only the adapter's view
     * listener is set again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
            }
            // With createAdapter false this needs an existing adapter. Before the first non-empty
            // load there is none, and the resulting exception is logged here.
            setupAdapter(false, null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Caches the application object and host activity through casts, which need ApplicationContext
     * and MainActivity. It also turns on the options menu callbacks.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.download_local, menu);

        // Set Menu Color
        MenuItem item = menu.findItem(R.id.menu_refresh);
        // The icon is the same in both branches; only its tint changes, to white when the action
        // bar background is dark.
        if (ColorUtils.getContrastColor(applicationContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
            item.setIcon(R.drawable.refresh_icon);
            MenuUtils.tint(applicationContext, item, R.color.white);
        } else {
            item.setIcon(R.drawable.refresh_icon);
            MenuUtils.tint(applicationContext, item, R.color.icon_tint_dark);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_recycler_list, null);
    }

    /**
     * Every handled item still falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear_downloads:
                clearCompletedDownloads();
                break;
            case R.id.menu_sort:
                showSortDialog();
                break;
            case R.id.menu_refresh:
                new LoadFilesTask().execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The spinner is stopped after a fixed 1000 ms, whether or not the reload started next has
     * finished.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefreshLayout(DownloadLocalFragment.this).setRefreshing(false);
            }
        }, 1000);
        new LoadFilesTask().execute();
    }

    /**
     * EasyPermissions calls this annotated method again once request 1029 is granted, so the load
     * then runs. Without the permission, a request is made and no load happens now.
     */
    @AfterPermissionGranted(1029)
    private void checkPermRefresh() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            // Do a refresh
            new LoadFilesTask().execute();
        } else {
            EasyPermissions.requestPermissions(getActivity(), null, 1029, perms);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-checks the permission and reloads the list.
        checkPermRefresh();
    }

    /**
     * Saves the layout manager state under "LIST_STATE_KEY" and also keeps it in listState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    /**
     * Gets the sorted file list in doInBackground and passes it to onPostExecute, which updates
     * the list and empty views.
     */
    public class LoadFilesTask extends BackgroundTask<Void, Void, List<File>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public List<File> doInBackground(Void... params) {
            try {
                // Any sort index other than 0, 1 or 2 returns null, as does an exception.
                // onPostExecute treats null like an empty list and shows the empty text.
                if (applicationContext.preferences.getDownloadSortOrder() == 0) {
                    return applicationContext.fileManager.getFiles(LocalFileManager.SortOrder.Name);
                } else if (applicationContext.preferences.getDownloadSortOrder() == 1) {
                    return applicationContext.fileManager.getFiles(LocalFileManager.SortOrder.Date);
                } else if (applicationContext.preferences.getDownloadSortOrder() == 2) {
                    return applicationContext.fileManager.getFiles(LocalFileManager.SortOrder.Size);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
            return null;
        }

        @Override
        public void onPostExecute(List<File> result) {
            super.onPostExecute(result);
            // A null or empty result hides the recycler and shows the empty text. The adapter
            // keeps whatever files it held before.
            if (result != null && result.size() > 0) {
                // A new adapter with the fresh list is only built when none exists or none is
                // attached; otherwise the existing adapter takes the fresh list.
                if (getAdapter(DownloadLocalFragment.this) == null || getRecyclerView(DownloadLocalFragment.this).getAdapter() == null) {
                    setupAdapter(DownloadLocalFragment.this, true, result);
                } else {
                    getAdapter(DownloadLocalFragment.this).setFiles(result);
                }
                // The adapter is attached on both paths, so the recycler always shows the current
                // one.
                getRecyclerView(DownloadLocalFragment.this).setAdapter(getAdapter(DownloadLocalFragment.this));
                getRecyclerView(DownloadLocalFragment.this).setVisibility(View.VISIBLE);
                getEmptyTextView(DownloadLocalFragment.this).setVisibility(View.GONE);
            } else {
                getRecyclerView(DownloadLocalFragment.this).setVisibility(View.GONE);
                getEmptyTextView(DownloadLocalFragment.this).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes every completed entry from the system DownloadManager; the platform also deletes the
     * files those entries downloaded.
     */
    public final void clearCompletedDownloads() {
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // Only rows whose download has completed are matched and removed.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor c = dm.query(query);
        // each item
        while (c.moveToNext()) {
            int rowId = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID)); // id is param for remove
            dm.remove(rowId);
        }
        c.close();
    }

    /**
     * The position is not used. The id comes from the isDownloading call made when the item menu
     * was built, and nothing happens when that id is -1.
     */
    public final void cancelDownload(int position) {
        try {
            if (downloadId != -1) {
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.remove(downloadId);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Removing index 0 until none remain stops spacing decorations from stacking up across
     * rebuilds.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Column count follows the screen width in dp: under 600 gives 1, 600 to 899 gives 2, and 900
     * or more gives 3. For example, 1080 px at density 2.625 is about 411 dp, so 1 column, and
     * 1920 px at density 2 is 960 dp, so 3 columns. The count only takes effect when a new layout
     * manager is created.
     */
    public final void setupAdapter(boolean createAdapter, List<File> files) {
        int colCount = 1;
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = outMetrics.widthPixels / density;
            if (dpWidth >= 600) {
                colCount = 2;
            }
            if (dpWidth >= 900) {
                colCount = 3;
            }

        }

        // With createAdapter true, a new adapter wraps the given files and uses the item layout
        // that matches the theme.
        if (createAdapter) {
            if (applicationContext.themeManager.isDarkTheme()) {
                adapter = new DownloadLocalAdapter(applicationContext, files, R.layout.download_local_item_dark);
            } else {
                adapter = new DownloadLocalAdapter(applicationContext, files, R.layout.download_local_item_light);
            }
        }
        // Set on every call, so the item view click always opens the item menu, even when the
        // adapter is reused.
        adapter.setOnItemViewClickListener(new DownloadLocalAdapter.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, View view) {
                showItemMenu(position);
            }
        });
        if (recyclerView.getLayoutManager() == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(applicationContext, colCount);
            // Every position spans one column. The view type lookup does not change the result.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (getAdapter(DownloadLocalFragment.this) == null) {
                        return 1;
                    }
                    getAdapter(DownloadLocalFragment.this).getItemViewType(position);
                    return 1;
                }
            });

            // The saved state is restored into the new layout manager once and then cleared, so
            // later rebuilds do not jump back to it.
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(layoutManager);
            removeItemDecorations();
            int spacing = getItemSpacing();
            // The decoration gets 0 dp as its first value and the orientation-based spacing for
            // the other two.
            recyclerView.addItemDecoration(new ListSpacingDecoration(DensityUtils.dpToPx(applicationContext, 0), spacing, spacing));
            setupItemListeners();
        }
    }

    /**
     * On OK, the file at this position is taken from the adapter when the button is pressed,
     * removed from the adapter and deleted from storage. The negative button matches no case, so
     * the dialog just closes.
     */
    public final void confirmDelete(final int position) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            File file = getAdapter(DownloadLocalFragment.this).getFile(position);
                            if (file != null) {
                                getAdapter(DownloadLocalFragment.this).removeFile(file);
                                file.delete();
                            }
                            // Runs even when no file was found, so the whole list redraws either
                            // way.
                            getAdapter(DownloadLocalFragment.this).notifyDataSetChanged();
                            break;
                    }
                }
            };
            new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_delete).setPositiveButton(getString(com.wellaren.R.string.ok), dialogClickListener).setNegativeButton(getString(com.wellaren.R.string.cancel), dialogClickListener).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Picks spacing from orientation and from whether the fragment sits inside a parent fragment,
     * which adds 50 dp. For example, portrait with no parent gives 56 dp, and landscape inside a
     * parent gives 98 dp.
     */
    public int getItemSpacing() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DensityUtils.dpToPx(applicationContext, 98);
            } else {
                return DensityUtils.dpToPx(applicationContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                return DensityUtils.dpToPx(applicationContext, 106);
            } else {
                return DensityUtils.dpToPx(applicationContext, 56);
            }
        }
    }

    /**
     * texts and tags are filled in step, so the dialog's row index also picks the tag. There are
     * always three rows; for a running download they are [Share, Cancel download, Open as], and
     * row 1 maps to CANCEL_DOWNLOAD.
     */
    public void showItemMenu(final int position) {
        List<String> texts = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        texts.add(getResources().getString(R.string.share));
        tags.add("SHARE");
        // Besides choosing between cancel and delete, this call stores the matched downloadId that
        // cancelDownload uses.
        if (isDownloading(position)) {
            texts.add(getResources().getString(R.string.cancel_download));
            tags.add("CANCEL_DOWNLOAD");
        } else {
            texts.add(getResources().getString(R.string.delete));
            tags.add("DELETE");
        }
        texts.add(getResources().getString(R.string.open_as));
        tags.add("OPEN_AS");

        String[] menu = new String[texts.size()];
        texts.toArray(menu);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.items(menu);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                String tag = tags.get(which);
                if (tag.equals("SHARE")) {
                    shareFile(position);
                } else if (tag.equals("DELETE")) {
                    confirmDelete(position);
                } else if (tag.equals("CANCEL_DOWNLOAD")) {
                    cancelDownload(position);
                } else if (tag.equals("OPEN_AS")) {
                    File file = getAdapter(DownloadLocalFragment.this).getFile(position);
                    if (file != null) {
                        showOpenAsDialog(file);
                    }
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Compares the file name with the title of each running download and stops at the first match.
     * A match stores that row id in downloadId; no match resets it to -1. The cursor is closed on
     * both paths.
     */
    public final boolean isDownloading(int position) {
        File file = adapter.getFile(position);
        if (file == null) {
            return false;
        }

        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);

        Cursor c = dm.query(query);
        // each item
        while (c.moveToNext()) {
            String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            int rowId = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID)); // id is param for remove
            if (file.getName().equals(title)) {

                downloadId = rowId;
                c.close();
                return true;
            }
        }

        c.close();
        downloadId = -1;
        return false;
    }

    /**
     * Only the up/cancel callback is used, so the down and scroll callbacks are left empty.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * In the UP state the toolbar and the media manager's view are hidden; in the DOWN state both
     * are shown. Each change is made only when the toolbar's current visibility differs.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                applicationContext.mediaManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                applicationContext.mediaManager.show();
            }
        }
    }
}
