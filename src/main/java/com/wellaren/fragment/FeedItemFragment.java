/*
 * Lists the stored items of a module's feeds in a RecyclerView grid whose column count and row
 * layout come from a layout code. The first view creation runs LoadTask in the background. For a
 * preview it parses the given link directly; otherwise it loads the module, expands a feed group
 * into its member modules, parses their feeds, saves successful results and reads back the first
 * page. Scrolling near the end starts LoadMoreTask, which appends the next page using the current
 * item count as its offset; only one runs at a time. The items and the module stay in fields
 * across a recreated view, and the layout sheet's callbacks change the layout and redraw the list.
 */
package com.wellaren.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import app.core.helper.BackgroundTask;
import app.core.helper.ModuleNames;
import app.core.model.FeedGroupData;
import app.core.util.ErrorLogger;
import core.app.util.DateUtils;
import core.base.feed.parser.AtomFeedParser;
import core.base.feed.parser.FeedParseResult;
import core.base.feed.parser.RdfFeedParser;
import core.base.feed.parser.RssFeedParser;

/**
 * The items of a module's feeds, newest first. Opening it reads the feeds again and stores their new
 * items. Arguments: "DisplayType" (Feed, FeedQuery, Media, FeedGroup or Preview), "ModuleId",
 * "HideTabStrip"; a preview ("PreviewLink", "PreviewTitle", "PreviewImages") shows the items of a feed
 * that is not added, without storing them.
 */
public class FeedItemFragment extends Fragment implements FeedItemSwitchLayoutFragment.OnLayoutSelectedListener {
    /**
     * Items per database page, both for the first load and for each later page.
     */
    private static final int PAGE_SIZE = 50;

    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public String displayType;
    public long moduleId;
    public boolean hideTabStrip;
    public String previewLink;
    public String previewTitle;
    /** The module shown; null in a preview. */
    public Module module;
    public String layout;
    /**
     * Filled by LoadTask; LoadMoreTask pages over the same ids.
     */
    public List<Long> moduleIds = new ArrayList<>();
    /**
     * Null until LoadTask finishes; the adapter shares this same list, so LoadMoreTask appends to
     * it in place.
     */
    public List<FeedItem> items;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private FeedItemAdapter adapter;
    private TextView emptyView;
    private View progressBar;
    /**
     * Kept so that a page load is not started while the previous one is still running.
     */
    private LoadMoreTask loadMoreTask;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A retained page is attached again to each new activity.
        appContext = (ApplicationContext) context.getApplicationContext();
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        displayType = arguments.getString("DisplayType");
        moduleId = arguments.getLong("ModuleId");
        // A preview replaces the home screen and passes no flag: it hides the tab bar.
        hideTabStrip = arguments.getBoolean("HideTabStrip", "Preview".equals(displayType));
        previewLink = arguments.getString("PreviewLink");
        previewTitle = arguments.getString("PreviewTitle");
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feed_item, container, false);
        recyclerView = root.findViewById(R.id.feedItemList);
        emptyView = root.findViewById(R.id.feedItemEmpty);
        progressBar = root.findViewById(R.id.feedItemProgress);
        // Starts with one column; applyLayout sets the real span count once the layout code is
        // known.
        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedItemAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // Paging needs the first load's items and a module, so it never runs in a preview,
                // and it waits for any running page load. The page number is ignored because the
                // offset comes from the item count.
                if (items != null && module != null && (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                    loadMoreTask = new LoadMoreTask();
                    loadMoreTask.execute();
                }
            }
        });
        // The toolbar and the mini player give way while the list scrolls down.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Checking the toolbar's state means each change of direction calls hide or show
                // once, not on every scroll event.
                if (dy > 0 && mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.mediaManager.hide();
                } else if (dy < 0 && !mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.mediaManager.show();
                }
            }
        });
        // items is null only before the first load; a later view reuses the fetched items without
        // reading the feeds again.
        if (items == null) {
            new LoadTask().execute();
        } else {
            showItems();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hideTabStrip)
            mainActivity.setTabBarVisibility(View.GONE, View.GONE);
        updateTitle();
    }

    /** Opened on its own (not as a home tab): the module's name, or the previewed feed's, is the title. */
    private void updateTitle() {
        String title = module != null ? ModuleNames.getDisplayName(appContext, module.getName()) : previewTitle;
        // As a home tab, with the tab bar shown, the title is left to the activity.
        if (hideTabStrip && title != null)
            mainActivity.setToolbarTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feed_item, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_switch_layout);
        if (item != null)
            item.setVisible(module != null && appContext.metadata.MetadataSetting.IsAllowSwitchLayout);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_switch_layout) {
            FeedItemSwitchLayoutFragment sheet = FeedItemSwitchLayoutFragment.newInstance();
            sheet.module = module;
            sheet.moduleId = module.getModuleId();
            sheet.listener = this;
            sheet.show(getActivity().getSupportFragmentManager(), "FeedItemSwitchLayoutFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLayoutChanged(String layout) {
        // The choice is kept on the module object and in the field, then the columns and rows are
        // redrawn.
        module.setLayout(layout);
        this.layout = layout;
        applyLayout();
    }

    @Override
    public void onApplied() {
        // Every module now follows the new default layout.
        module.setLayout(null);
        // The field takes the default layout, so the list redraws in it.
        layout = appContext.databaseManager.getDefaultLayout();
        applyLayout();
    }

    /** The modules whose items are shown: the module itself, or the members of a feed group. */
    protected List<Long> getModuleIds(Module module) {
        // A feed group lists its member module ids in its JSON data; missing data gives an empty
        // list, and the group then shows no items. Any other type shows only its own module.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            return data == null || data.moduleIds == null ? new ArrayList<Long>() : data.moduleIds;
        }
        return Collections.singletonList(module.getModuleId());
    }

    /** Columns of a layout code: one for the lists and cards, two or three for the grids and tiles. */
    static int getSpanCount(String layout) {
        // E.g. "GRID" gives 2 columns, "GRID_COMPACT" gives 3, and any code not listed gives 1.
        switch (layout) {
            case "CARD_MAGAZINE_X2":
            case "CARD_MAGAZINE_FLAT_X2":
            case "TILE":
            case "GRID":
                return 2;
            case "CARD_MAGAZINE_X3":
            case "CARD_MAGAZINE_FLAT_X3":
            case "GRID_COMPACT":
                return 3;
            default:
                return 1;
        }
    }

    /** Reads the feed with the parser of its type; a feed of unknown type (a preview) is tried as RSS, Atom and RDF. */
    static FeedParseResult parse(Context context, Feed feed) {
        Feed.FeedTypeEnum type = feed.getFeedType();
        FeedParseResult result = null;
        // Without a type, RSS is tried first, Atom only if RSS did not succeed, and RDF only if
        // Atom did not succeed either; the last parser's result is returned even if it failed.
        // With type RSS, ATOM or RDF, only that parser runs.
        if (type == null || type == Feed.FeedTypeEnum.RSS)
            result = new RssFeedParser(context).parse(feed);
        if ((type == null && result.getStatus() != FeedParseResult.ParseStatus.Success) || type == Feed.FeedTypeEnum.ATOM)
            result = new AtomFeedParser(context).parse(feed);
        if ((type == null && result.getStatus() != FeedParseResult.ParseStatus.Success) || type == Feed.FeedTypeEnum.RDF)
            result = new RdfFeedParser(context).parse(feed);
        return result;
    }

    private void applyLayout() {
        // Before onCreateView there is no adapter or layout manager to update.
        if (adapter == null)
            return;
        int spanCount = getSpanCount(layout);
        layoutManager.setSpanCount(spanCount);
        // One column uses the row layout and any grid uses the cell layout; e.g. "TILE" gives 2
        // columns of cells.
        adapter.itemLayout = spanCount == 1 ? R.layout.feed_item_row : R.layout.feed_item_cell;
        // A full refresh is needed because the view type of every row changes with itemLayout.
        adapter.notifyDataSetChanged();
    }

    private void showItems() {
        // The adapter shares the fragment's list rather than a copy, so pages appended later show
        // after a notify.
        adapter.items = items;
        applyLayout();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public class LoadTask extends BackgroundTask<Void, Void, List<FeedItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<FeedItem> doInBackground(Void... voids) {
            try {
                // A preview builds an unsaved Feed from the link and title, with no type set here,
                // so parse tries each format; nothing is stored, and module stays null.
                if ("Preview".equals(displayType)) {
                    Feed feed = new Feed();
                    feed.setLink(previewLink);
                    feed.setTitle(previewTitle);
                    layout = appContext.databaseManager.getDefaultLayout();
                    return parse(appContext, feed).getItems();
                }
                module = appContext.databaseManager.getModule(moduleId);
                // A missing module yields an empty list; module stays null, so paging and the
                // layout switch stay off.
                if (module == null)
                    return new ArrayList<>();
                layout = TextUtils.isEmpty(module.getLayout()) ? appContext.databaseManager.getDefaultLayout() : module.getLayout();
                moduleIds = getModuleIds(module);
                for (Long id : moduleIds) {
                    // A failed parse is skipped, so one broken feed does not stop the others; that
                    // feed's earlier stored items still show.
                    for (Feed feed : appContext.databaseManager.getFeedsOfModule(id)) {
                        FeedParseResult result = parse(appContext, feed);
                        if (result.getStatus() == FeedParseResult.ParseStatus.Success)
                            appContext.databaseManager.saveFeedItems(feed.getFeedId(), result.getItems());
                    }
                }
                // Items are read back from the database rather than taken from the parse results:
                // the first page, at offset 0.
                return appContext.databaseManager.getFeedItemsOfModules(moduleIds, PAGE_SIZE, 0);
            } catch (Exception ex) {
                // Any failure is logged and shown as an empty list.
                ErrorLogger.log(ex);
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<FeedItem> result) {
            super.onPostExecute(result);
            // Kept even when the view is gone, so a view created later shows them without loading
            // again.
            items = result;
            if (getView() == null)
                return;
            progressBar.setVisibility(View.GONE);
            showItems();
            updateTitle();
            // Re-runs onPrepareOptionsMenu, so the layout switch appears now that the module is
            // known.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /** The next page of stored items. */
    public class LoadMoreTask extends BackgroundTask<Void, Void, List<FeedItem>> {
        @Override
        protected List<FeedItem> doInBackground(Void... voids) {
            // The offset is the number of items already shown; e.g. after 50 items the query asks
            // for items 50 to 99.
            return appContext.databaseManager.getFeedItemsOfModules(moduleIds, PAGE_SIZE, items.size());
        }

        @Override
        protected void onPostExecute(List<FeedItem> result) {
            super.onPostExecute(result);
            // Appending to the shared list changes what the adapter shows; an empty page adds
            // nothing.
            items.addAll(result);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<FeedItem> items = new ArrayList<>();
        public int itemLayout = R.layout.feed_item_row;
        private final Context context;

        public FeedItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // The row layout is the view type, so rows of the previous layout are not reused.
            return itemLayout;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is the layout resource id, inflated directly; the holder is an
            // anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FeedItem item = items.get(position);
            // An item without a feed falls back to the preview's title.
            String source = item.getFeed() != null ? item.getFeed().getTitle() : previewTitle;
            // The subtitle joins source and date with a middle dot and uses whichever one exists
            // alone; with neither, the text is null.
            String date = item.getPubDate() == null ? null : DateUtils.formatDate(context, item.getPubDate(), TimeZone.getDefault());
            ((TextView) holder.itemView.findViewById(R.id.feedItemTitle)).setText(item.getTitle());
            ((TextView) holder.itemView.findViewById(R.id.feedItemSubtitle)).setText(
                    source == null ? date : date == null ? source : source + " · " + date);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
