/*
 * Keeps modules, their feeds, the feeds' items, remembered forum topics and a key-value Setting
 * table in one SQLite file. Reads go through queryModules, queryFeeds and queryFeedItems, which
 * copy each cursor row into an object by column name. Feed item queries join the Feed table, so
 * each item comes back with its feed attached. Writes use ContentValues or execSQL with bound
 * values. Changes that touch many rows run in one transaction, so they apply fully or not at all.
 * Paged item queries end in LIMIT/OFFSET, and page() appends those two values after any other
 * arguments.
 */
package com.wellaren.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite store: modules, their feeds, the feed items and what is remembered of forum topics.
 * One instance lives as long as the application; the screens call it from background threads.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wellaren.db";
    /**
     * onCreate builds the schema only when the file does not exist yet; an existing file at this
     * version is opened as it is.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Modules with equal SortOrder are ordered by id, so the list order is stable from call to
     * call.
     */
    private static final String MODULE_ORDER = " ORDER BY SortOrder, ModuleId";
    /** FeedItem rows with the columns of their feed, which carry an F_ prefix. */
    private static final String FEED_ITEM_SELECT = "SELECT i.*, f.FeedId AS F_FeedId, f.ModuleId AS F_ModuleId, f.Guid AS F_Guid, f.Link AS F_Link, f.WebLink AS F_WebLink,"
            + " f.Title AS F_Title, f.FavIcon AS F_FavIcon, f.FeedType AS F_FeedType, f.IsCreatedByUser AS F_IsCreatedByUser,"
            + " f.IsTextRTL AS F_IsTextRTL, f.IsOpenLinkExtBrowser AS F_IsOpenLinkExtBrowser"
            + " FROM FeedItem i LEFT JOIN Feed f ON f.FeedId = i.FeedId";
    /**
     * The id tie-break keeps the order stable between pages when items share a PubDate. Items with
     * a null PubDate sort last, since SQLite ranks NULL lowest.
     */
    private static final String NEWEST_FIRST = " ORDER BY i.PubDate DESC, i.FeedItemId DESC";
    /**
     * These are the last two placeholders of every paged query, which is why page() puts limit and
     * offset at the end of the argument array.
     */
    private static final String PAGE = " LIMIT ? OFFSET ?";

    public DatabaseManager(Context context) {
        // Nothing is opened here; the file is created or opened on the first getReadableDatabase
        // or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are INTEGER 0/1 columns, read back by getBoolean as non-zero for true.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Type TEXT, Name TEXT, GroupName TEXT,"
                + " SortOrder INTEGER NOT NULL DEFAULT 0, TabOrder INTEGER NOT NULL DEFAULT 0, Guid TEXT, Icon TEXT, StatusLabel TEXT,"
                + " IsAdded INTEGER NOT NULL DEFAULT 0, IsTab INTEGER NOT NULL DEFAULT 0, IsStickyOnTop INTEGER NOT NULL DEFAULT 0,"
                + " IsCreatedByUser INTEGER NOT NULL DEFAULT 0, IsExplorable INTEGER NOT NULL DEFAULT 0, IsCheckable INTEGER NOT NULL DEFAULT 0,"
                + " JsonData TEXT, Layout TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Link TEXT, WebLink TEXT,"
                + " Title TEXT, FavIcon TEXT, FeedType TEXT, IsCreatedByUser INTEGER NOT NULL DEFAULT 0, IsTextRTL INTEGER NOT NULL DEFAULT 0,"
                + " IsOpenLinkExtBrowser INTEGER NOT NULL DEFAULT 0)");
        // PubDate and PlayDate hold epoch milliseconds, written from Date.getTime and read back by
        // getDate.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " Description TEXT, Author TEXT, ImageUrl TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0,"
                + " IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, PlayDate INTEGER)");
        // Speeds the per-feed filters, the join with Feed and the FeedId subquery of deleteModule.
        db.execSQL("CREATE INDEX FeedItem_FeedId ON FeedItem (FeedId)");
        // Remembers, per module and API topic id, the last page index.
        db.execSQL("CREATE TABLE ForumTopic (Id INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, ApiForumId TEXT, ApiTopicId TEXT,"
                + " LastPageIndex INTEGER)");
        // Key is the primary key, which is what lets putSetting's INSERT OR REPLACE overwrite an
        // existing value.
        db.execSQL("CREATE TABLE Setting (Key TEXT PRIMARY KEY, Value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The helper keeps one handle for the application's lifetime, so a screen's release leaves it open. */
    public void release() {
    }

    // ---- Module ----

    /** Every module, added or not, in saved order. */
    public List<Module> getModules() {
        return queryModules("SELECT * FROM Module" + MODULE_ORDER);
    }

    public Module getModule(long moduleId) {
        List<Module> modules = queryModules("SELECT * FROM Module WHERE ModuleId = ?", String.valueOf(moduleId));
        // No matching row gives null.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> getModulesByGuid(String guid) {
        // A Guid shared by several modules returns all of them, in module order.
        return queryModules("SELECT * FROM Module WHERE Guid = ?" + MODULE_ORDER, guid);
    }

    /** Inserts the module and writes its new id into it. */
    public void insertModule(Module m) {
        ContentValues v = new ContentValues();
        v.put("Type", m.Type);
        v.put("Name", m.Name);
        v.put("GroupName", m.GroupName);
        v.put("SortOrder", m.SortOrder);
        v.put("TabOrder", m.TabOrder);
        v.put("Guid", m.Guid);
        v.put("Icon", m.Icon);
        v.put("StatusLabel", m.StatusLabel);
        v.put("IsAdded", m.IsAdded);
        v.put("IsTab", m.IsTab);
        v.put("IsStickyOnTop", m.IsStickyOnTop);
        v.put("IsCreatedByUser", m.IsCreatedByUser);
        v.put("IsExplorable", m.IsExplorable);
        v.put("IsCheckable", m.IsCheckable);
        v.put("JsonData", m.JsonData);
        v.put("Layout", m.Layout);
        // insertOrThrow throws on failure instead of returning -1. The new id goes into the object
        // so callers can link feeds to it.
        m.ModuleId = getWritableDatabase().insertOrThrow("Module", null, v);
    }

    public void setModuleAdded(Long moduleId, boolean added) {
        updateModule(moduleId, "IsAdded", added ? 1 : 0);
    }

    public void setModulesAdded(List<Long> moduleIds, boolean added) {
        // An empty list returns without touching the database.
        if (moduleIds.isEmpty())
            return;
        List<Object> args = new ArrayList<>();
        // The flag is the first bound value and the ids follow in list order, matching the
        // statement. For example, ids [4, 7] with added true run IN (?, ?) with values [1, 4, 7].
        args.add(added ? 1 : 0);
        args.addAll(moduleIds);
        getWritableDatabase().execSQL("UPDATE Module SET IsAdded = ? WHERE ModuleId IN (" + placeholders(moduleIds.size()) + ")", args.toArray());
    }

    public void setModuleTab(Long moduleId, boolean isTab) {
        updateModule(moduleId, "IsTab", isTab ? 1 : 0);
    }

    public void setModuleTabAndAdded(Long moduleId, boolean isTab, boolean isAdded) {
        ContentValues v = new ContentValues();
        // The booleans are bound as 1 and 0, the same values the single-flag updates write.
        v.put("IsTab", isTab);
        v.put("IsAdded", isAdded);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Deletes the module, its feeds and their items. */
    public void deleteModule(Long moduleId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {String.valueOf(moduleId)};
        db.beginTransaction();
        try {
            // Items go first, while their Feed rows still exist for the subquery to find; deleting
            // the feeds first would leave the items behind. The transaction undoes all three
            // deletes if any of them fails.
            db.delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", id);
            db.delete("Feed", "ModuleId = ?", id);
            db.delete("Module", "ModuleId = ?", id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The index in the list becomes the module's sort and tab order. */
    public void saveModuleOrder(List<Long> idsInOrder) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Sort order and tab order both become the list index. For example, [9, 3] gives
            // module 9 order 0 and module 3 order 1. Modules not in the list keep their old
            // values.
            for (int i = 0; i < idsInOrder.size(); i++) {
                db.execSQL("UPDATE Module SET SortOrder = ?, TabOrder = ? WHERE ModuleId = ?", new Object[]{i, i, idsInOrder.get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateFeedGroup(Long groupId, String name, String jsonData) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("JsonData", jsonData);
        // Only the group's name and JsonData change; its other columns stay as they are.
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(groupId)});
    }

    public void updateModuleJsonData(Long moduleId, String jsonData) {
        updateModule(moduleId, "JsonData", jsonData);
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        updateModule(moduleId, "Layout", layout);
    }

    public void resetModuleLayouts() {
        // Every module then falls back to getDefaultLayout.
        getWritableDatabase().execSQL("UPDATE Module SET Layout = NULL");
    }

    /** The feed item layout of modules that have none of their own. */
    public String getDefaultLayout() {
        String layout = getSetting("DefaultLayout");
        // "LIST" is returned until a default has been stored.
        return layout == null ? "LIST" : layout;
    }

    public void setDefaultLayout(String layout) {
        putSetting("DefaultLayout", layout);
    }

    /** The channel the explore screen shows; -1 = none. */
    public void setExploreChannelId(long id) {
        // Stored as text in the Setting table, like every setting.
        putSetting("ExploreChannelId", String.valueOf(id));
    }

    // ---- Feed ----

    public List<Feed> getFeeds() {
        // Ordered by id, which is insertion order.
        return queryFeeds("SELECT * FROM Feed ORDER BY FeedId");
    }

    public List<Feed> getFeedsOfModule(long moduleId) {
        return queryFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", String.valueOf(moduleId));
    }

    /** Inserts the feed and writes its new id into it. */
    public void insertFeed(Feed f) {
        ContentValues v = new ContentValues();
        v.put("ModuleId", f.ModuleId);
        v.put("Guid", f.Guid);
        v.put("Link", f.Link);
        v.put("WebLink", f.WebLink);
        v.put("Title", f.Title);
        v.put("FavIcon", f.FavIcon);
        // The enum is stored by its constant name, and readFeed turns it back with valueOf.
        // Renaming a constant therefore makes reading the rows that hold the old name throw.
        v.put("FeedType", f.FeedType == null ? null : f.FeedType.name());
        v.put("IsCreatedByUser", f.IsCreatedByUser);
        v.put("IsTextRTL", f.IsTextRTL);
        v.put("IsOpenLinkExtBrowser", f.IsOpenLinkExtBrowser);
        f.FeedId = getWritableDatabase().insertOrThrow("Feed", null, v);
    }

    // ---- FeedItem ----

    /** Items matching the given SQL where-clause, newest first. The flag is not used. */
    public List<FeedItem> getFeedItems(String where, long limit, long offset, boolean b) {
        // The caller's clause is wrapped in parentheses; only limit and offset are bound.
        return queryFeedItems(FEED_ITEM_SELECT + " WHERE (" + where + ")" + NEWEST_FIRST + PAGE, page(limit, offset));
    }

    public List<FeedItem> getFeedItemsByFeed(String where, Long feedId, long limit, long offset, boolean b) {
        // The parentheses keep an OR in the caller's clause from escaping the feed filter. The
        // feed id is bound before limit and offset, matching its place in the statement.
        return queryFeedItems(FEED_ITEM_SELECT + " WHERE (" + where + ") AND i.FeedId = ?" + NEWEST_FIRST + PAGE,
                page(limit, offset, String.valueOf(feedId)));
    }

    public List<FeedItem> getDownloadedFeedItems(String where, long limit, long offset, List<Long> feedItemIds, boolean b) {
        // A null or empty id list returns an empty list without querying.
        if (feedItemIds == null || feedItemIds.isEmpty())
            return new ArrayList<>();
        String[] ids = strings(feedItemIds);
        return queryFeedItems(FEED_ITEM_SELECT + " WHERE (" + where + ") AND i.FeedItemId IN (" + placeholders(ids.length) + ")" + NEWEST_FIRST + PAGE,
                page(limit, offset, ids));
    }

    /** Played items, most recently played first. */
    public List<FeedItem> getPlayedFeedItems(String where, long limit, long offset) {
        // Items with no PlayDate sort last unless the caller's clause leaves them out.
        return queryFeedItems(FEED_ITEM_SELECT + " WHERE (" + where + ") ORDER BY i.PlayDate DESC, i.FeedItemId DESC" + PAGE, page(limit, offset));
    }

    /** Items of the feeds of these modules that are not deleted, newest first. */
    public List<FeedItem> getFeedItemsOfModules(List<Long> moduleIds, long limit, long offset) {
        if (moduleIds.isEmpty())
            return new ArrayList<>();
        String[] ids = strings(moduleIds);
        // The not-deleted filter is fixed here, unlike the methods above, where the caller's
        // clause decides.
        return queryFeedItems(FEED_ITEM_SELECT + " WHERE f.ModuleId IN (" + placeholders(ids.length) + ") AND i.IsDeleted = 0" + NEWEST_FIRST + PAGE,
                page(limit, offset, ids));
    }

    /** Stores the items the feed does not hold yet (matched by Guid, else by Link); stored items keep their flags. */
    public void saveFeedItems(Long feedId, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // The duplicate check runs inside the transaction, so it also sees rows inserted
                // earlier in this loop. Two items in one list with the same Guid store only the
                // first.
                boolean byGuid = item.Guid != null;
                if (count(db, "SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND " + (byGuid ? "Guid = ?" : "Link = ?"),
                        String.valueOf(feedId), byGuid ? item.Guid : item.Link) > 0)
                    continue;
                // The feed id and the new item id are written back into the caller's objects.
                // Skipped items keep whatever ids they had.
                item.FeedId = feedId;
                ContentValues v = new ContentValues();
                v.put("FeedId", feedId);
                v.put("Guid", item.Guid);
                v.put("Title", item.Title);
                v.put("Link", item.Link);
                v.put("Description", item.Description);
                v.put("Author", item.Author);
                v.put("ImageUrl", item.ImageUrl);
                // A null date stays NULL in the column.
                v.put("PubDate", item.PubDate == null ? null : item.PubDate.getTime());
                v.put("EnclosureLink", item.EnclosureLink);
                v.put("EnclosureType", item.EnclosureType);
                v.put("EnclosureDuration", item.EnclosureDuration);
                v.put("EnclosureCurrentPosition", item.EnclosureCurrentPosition);
                v.put("IsRead", item.IsRead);
                v.put("IsStar", item.IsStar);
                v.put("IsDeleted", item.IsDeleted);
                v.put("PlayDate", item.PlayDate == null ? null : item.PlayDate.getTime());
                item.FeedItemId = db.insertOrThrow("FeedItem", null, v);
            }
            // Nothing is committed unless every item in the loop succeeds.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateIsStar(Long feedItemId, boolean star) {
        updateFeedItem(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void updateIsRead(FeedItem item, boolean read) {
        updateFeedItem(item.FeedItemId, "IsRead", read ? 1 : 0);
    }

    public void updateIsDeleted(FeedItem item, boolean deleted) {
        updateFeedItem(item.FeedItemId, "IsDeleted", deleted ? 1 : 0);
    }

    /** Saves the playback position; a position past the start also marks the item as played now (history). */
    public void updateEnclosureCurrentPosition(Long feedItemId, long position) {
        ContentValues v = new ContentValues();
        v.put("EnclosureCurrentPosition", position);
        // A position of 0 saves the position but leaves PlayDate alone, so resetting to the start
        // does not move the item in the played history.
        if (position > 0)
            v.put("PlayDate", System.currentTimeMillis());
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    // ---- ForumTopic ----

    public ForumTopic findForumTopic(Long moduleId, String apiTopicId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM ForumTopic WHERE ModuleId = ? AND ApiTopicId = ?",
                new String[]{String.valueOf(moduleId), apiTopicId})) {
            // No match gives null; when several rows match, only the first is read.
            if (!c.moveToFirst())
                return null;
            ForumTopic t = new ForumTopic();
            t.Id = getLong(c, "Id");
            t.ModuleId = getLong(c, "ModuleId");
            t.ApiForumId = getString(c, "ApiForumId");
            t.ApiTopicId = getString(c, "ApiTopicId");
            t.LastPageIndex = getLong(c, "LastPageIndex");
            return t;
        }
    }

    /** Inserts a new topic (and writes its id into it) or updates a stored one. */
    public void saveForumTopic(ForumTopic t) {
        ContentValues v = new ContentValues();
        v.put("ModuleId", t.ModuleId);
        v.put("ApiForumId", t.ApiForumId);
        v.put("ApiTopicId", t.ApiTopicId);
        v.put("LastPageIndex", t.LastPageIndex);
        // A null Id inserts, any other Id updates that row. Saving a topic object not obtained
        // from findForumTopic therefore adds a new row even when one for the same topic exists.
        if (t.Id == null)
            t.Id = getWritableDatabase().insertOrThrow("ForumTopic", null, v);
        else
            getWritableDatabase().update("ForumTopic", v, "Id = ?", new String[]{String.valueOf(t.Id)});
    }

    // ---- helpers ----

    private void updateModule(Long moduleId, String column, Object value) {
        // The column name is put into the SQL text and only the value is bound; this class passes
        // only fixed column names.
        getWritableDatabase().execSQL("UPDATE Module SET " + column + " = ? WHERE ModuleId = ?", new Object[]{value, moduleId});
    }

    private void updateFeedItem(Long feedItemId, String column, Object value) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET " + column + " = ? WHERE FeedItemId = ?", new Object[]{value, feedItemId});
    }

    private String getSetting(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Value FROM Setting WHERE Key = ?", new String[]{key})) {
            // A key never stored gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void putSetting(String key, String value) {
        // Replaces any existing value for the key.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO Setting (Key, Value) VALUES (?, ?)", new Object[]{key, value});
    }

    private static long count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // COUNT(*) always returns one row; 0 is only a fallback.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        // n = 3 gives "?, ?, ?"; n = 0 gives an empty string.
        for (int i = 0; i < n; i++)
            sb.append(i == 0 ? "?" : ", ?");
        return sb.toString();
    }

    private static String[] strings(List<Long> ids) {
        String[] all = new String[ids.size()];
        for (int i = 0; i < all.length; i++)
            all[i] = String.valueOf(ids.get(i));
        return all;
    }

    private static String[] page(long limit, long offset, String... args) {
        // For example, page(20, 40, "5") returns ["5", "20", "40"], matching a statement whose
        // placeholders are the feed id, then LIMIT, then OFFSET.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        return all;
    }

    private List<Module> queryModules(String sql, String... args) {
        List<Module> modules = new ArrayList<>();
        // Columns are found by name, so their order in SELECT * does not matter. A missing column
        // makes getColumnIndexOrThrow throw IllegalArgumentException.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.ModuleId = getLong(c, "ModuleId");
                m.Type = getString(c, "Type");
                m.Name = getString(c, "Name");
                m.GroupName = getString(c, "GroupName");
                // The order columns are NOT NULL, so they are read as plain ints without a null
                // check.
                m.SortOrder = c.getInt(c.getColumnIndexOrThrow("SortOrder"));
                m.TabOrder = c.getInt(c.getColumnIndexOrThrow("TabOrder"));
                m.Guid = getString(c, "Guid");
                m.Icon = getString(c, "Icon");
                m.StatusLabel = getString(c, "StatusLabel");
                m.IsAdded = getBoolean(c, "IsAdded");
                m.IsTab = getBoolean(c, "IsTab");
                m.IsStickyOnTop = getBoolean(c, "IsStickyOnTop");
                m.IsCreatedByUser = getBoolean(c, "IsCreatedByUser");
                m.IsExplorable = getBoolean(c, "IsExplorable");
                m.IsCheckable = getBoolean(c, "IsCheckable");
                m.JsonData = getString(c, "JsonData");
                m.Layout = getString(c, "Layout");
                modules.add(m);
            }
        }
        return modules;
    }

    private List<Feed> queryFeeds(String sql, String... args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // The empty prefix reads the Feed table's own column names.
                feeds.add(readFeed(c, getLong(c, "FeedId"), ""));
            }
        }
        return feeds;
    }

    /**
     * The prefix lets one method read either a plain Feed row or the F_ aliased columns of the
     * item join. The id comes in as a parameter because the join path passes the item's FeedId.
     */
    private static Feed readFeed(Cursor c, Long feedId, String prefix) {
        Feed f = new Feed();
        f.FeedId = feedId;
        f.ModuleId = getLong(c, prefix + "ModuleId");
        f.Guid = getString(c, prefix + "Guid");
        f.Link = getString(c, prefix + "Link");
        f.WebLink = getString(c, prefix + "WebLink");
        f.Title = getString(c, prefix + "Title");
        f.FavIcon = getString(c, prefix + "FavIcon");
        String type = getString(c, prefix + "FeedType");
        // A stored type that is not a constant of the enum makes valueOf throw for the whole
        // query.
        f.FeedType = type == null ? null : Feed.FeedTypeEnum.valueOf(type);
        f.IsCreatedByUser = getBoolean(c, prefix + "IsCreatedByUser");
        f.IsTextRTL = getBoolean(c, prefix + "IsTextRTL");
        f.IsOpenLinkExtBrowser = getBoolean(c, prefix + "IsOpenLinkExtBrowser");
        return f;
    }

    private List<FeedItem> queryFeedItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.FeedItemId = getLong(c, "FeedItemId");
                item.FeedId = getLong(c, "FeedId");
                item.Guid = getString(c, "Guid");
                item.Title = getString(c, "Title");
                item.Link = getString(c, "Link");
                item.Description = getString(c, "Description");
                item.Author = getString(c, "Author");
                item.ImageUrl = getString(c, "ImageUrl");
                item.PubDate = getDate(c, "PubDate");
                item.EnclosureLink = getString(c, "EnclosureLink");
                item.EnclosureType = getString(c, "EnclosureType");
                item.EnclosureDuration = getLong(c, "EnclosureDuration");
                item.EnclosureCurrentPosition = getLong(c, "EnclosureCurrentPosition");
                item.IsRead = getBoolean(c, "IsRead");
                item.IsStar = getBoolean(c, "IsStar");
                item.IsDeleted = getBoolean(c, "IsDeleted");
                item.PlayDate = getDate(c, "PlayDate");
                // The LEFT JOIN gives NULL F_ columns when the item's feed row no longer exists;
                // such an item keeps a null Feed.
                if (!c.isNull(c.getColumnIndexOrThrow("F_FeedId")))
                    item.Feed = readFeed(c, item.FeedId, "F_");
                items.add(item);
            }
        }
        return items;
    }

    private static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long getLong(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // A NULL column becomes null, not the 0 that getLong alone would return.
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static boolean getBoolean(Cursor c, String column) {
        // A NULL column reads as 0, so it counts as false.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    private static Date getDate(Cursor c, String column) {
        Long millis = getLong(c, column);
        // Millisecond values become Dates; NULL stays null.
        return millis == null ? null : new Date(millis);
    }
}
