/*
 * Builds every app-wide service once, in onCreate, and exposes them as public fields that screens
 * read from this Application. The order of onCreate matters: the bundled metadata.json is parsed
 * first because the theme manager and database seeding read it. The database is seeded from that
 * metadata only when it holds no modules. The stored feeds and their Feed modules' settings are
 * then copied back into the metadata, and the default module is resolved. Fresco and the download
 * folder are set up before anything can load images or start downloads.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;
import com.wellaren.data.DatabaseManager;
import com.wellaren.data.Feed;
import com.wellaren.data.Module;
import com.wellaren.exoplayer.ExoDownLoadManger;
import com.wellaren.exoplayer.ExoDownloadService;
import com.wellaren.exoplayer.MediaManager;
import com.wellaren.metadata.Metadata;
import com.wellaren.metadata.MetadataModuleFeed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.content.model.ImageLocation;
import app.core.helper.ForumApi;
import g.common.data.LocalFileManager;
import lib.consent.core.ConsentManager;

/**
 * The application: creates every app-wide service that the screens reach through its fields.
 */
public class ApplicationContext extends Application {
    /** Module types that can be a tab of the home screen. */
    private static final List<String> TAB_TYPES = Arrays.asList("Home", "Feed", "FeedQuery", "Media", "FeedGroup",
            "Local.Video", "Local.Audio", "Local.Image");

    /**
     * Each service field below is assigned once in onCreate and is null until onCreate has run.
     */
    public DatabaseManager databaseManager;
    public Preferences preferences;
    public Metadata metadata;
    public ThemeManager themeManager;
    public Analytics analytics;
    public AdManager adManager;
    public SignalRService signalRService;
    public ForumApi forumApi;
    public ForumSession forumSession;
    public NavigationManager navigationManager;
    public MediaManager mediaManager;
    public DownloadHelper downloadHelper;
    public ImageHelper imageHelper;
    public LocalFileManager fileManager;

    /** The module the app opens with. */
    public Module defaultModule;
    /**
     * One pool shared by the app's lists, so item views can be reused across RecyclerViews instead
     * of each list keeping its own.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** True while the main screen is resumed. */
    public boolean isForeground;
    /** The main screen has done its one-time set-up. */
    public boolean initialized;
    /** How the app was started; 3 and 4 leave sharing to the share action provider. */
    public int appMode;
    public boolean keepActionBarHidden;
    public Long playingFeedItemId;
    public int playState;
    /** The feed of the playlist's Channel filter. */
    public Long selectedFeedId;

    @Override
    public void onCreate() {
        // The metadata must parse before anything else, because ThemeManager, seedDatabase and the
        // default-module lookup all read it; a missing or unreadable asset stops the app at start.
        super.onCreate();
        Gson gson = new Gson();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = gson.fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            throw new IllegalStateException("assets/metadata.json", ex);
        }
        preferences = new Preferences(this);
        themeManager = new ThemeManager(this, metadata.MetadataTheme);
        databaseManager = new DatabaseManager(this);
        // Seeding runs only on an empty Module table, so later starts keep the user's added,
        // removed and reordered modules rather than the bundled list.
        if (databaseManager.getModules().isEmpty())
            seedDatabase(gson);

        // Indexing modules by id turns each feed's module lookup into one map access instead of a
        // scan per feed.
        Map<Long, Module> modulesById = new HashMap<>();
        for (Module module : databaseManager.getModules())
            modulesById.put(module.getModuleId(), module);
        // The feed list in memory is replaced by what the database holds, so feeds the user
        // created are included.
        metadata.feeds = databaseManager.getFeeds();
        for (Feed feed : metadata.feeds) {
            Module module = modulesById.get(feed.getModuleId());
            // A feed is skipped when its module row is gone, its module is not of type Feed, or
            // its module has null or empty JsonData. Otherwise its parsed settings are stored
            // under the feed's id.
            if (module != null && "Feed".equals(module.getType()) && !TextUtils.isEmpty(module.getJsonData()))
                metadata.moduleFeeds.put(feed.getFeedId(), gson.fromJson(module.getJsonData(), MetadataModuleFeed.class));
        }
        List<Module> defaults = databaseManager.getModulesByGuid(metadata.DefaultModuleGuid);
        // The database copy wins because it has a real ModuleId. Without one, the bundled module
        // with that Guid is used, and findMetadataModule falls back to the first bundled module.
        defaultModule = defaults.isEmpty() ? findMetadataModule(metadata.DefaultModuleGuid) : defaults.get(0);

        analytics = new Analytics();
        adManager = new AdManager();
        signalRService = new SignalRService();
        forumApi = new ForumApi(this);
        forumSession = new ForumSession();
        navigationManager = new NavigationManager();
        mediaManager = new MediaManager(this);
        downloadHelper = new DownloadHelper(this);
        imageHelper = new ImageHelper();
        // Java memory and transcoder, no native code: images decode on every host, Robolectric included
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        // fileManager must exist before the next line, which hands its folder to the download
        // manager.
        fileManager = new LocalFileManager(this);
        ExoDownLoadManger.getSingle().initDownloadManager(this, ExoDownloadService.class, fileManager.getFolder());
        ConsentManager.initialize(this);
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    /** First start: the metadata's modules, and the feed of each Feed module. */
    private void seedDatabase(Gson gson) {
        // insertModule writes the new ModuleId into the module object, and that id is read back a
        // few lines down to link the feed, so the insert must come first.
        for (Module module : metadata.MetadataModules) {
            databaseManager.insertModule(module);
            if ("Feed".equals(module.getType()) && module.getJsonData() != null) {
                MetadataModuleFeed settings = gson.fromJson(module.getJsonData(), MetadataModuleFeed.class);
                Feed feed = new Feed();
                feed.setModuleId(module.getModuleId());
                feed.setGuid(module.getGuid());
                feed.setLink(settings.Link);
                feed.setTitle(settings.Title);
                // FeedType must be a constant name of Feed.FeedTypeEnum; any other text makes
                // valueOf throw and aborts the first start.
                feed.setFeedType(Feed.FeedTypeEnum.valueOf(settings.FeedType));
                databaseManager.insertFeed(feed);
            }
        }
    }

    private Module findMetadataModule(String guid) {
        for (Module module : metadata.MetadataModules) {
            if (guid.equals(module.getGuid()))
                return module;
        }
        // When no bundled module has the Guid, the first bundled module is used as the default.
        return metadata.MetadataModules.get(0);
    }

    /** Screens start activities on this context, outside any task. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the start; openUrl relies on this override.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // An empty string is returned when the package info cannot be found.
            return "";
        }
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** At least one added module can be a home tab. */
    public boolean hasTabModules() {
        for (Module module : databaseManager.getModules()) {
            // Both conditions must hold: a module of a tab type that is not added does not count,
            // and neither does an added module of another type. Each call reads every module from
            // the database.
            if (module.getIsAdded() && TAB_TYPES.contains(module.getType()))
                return true;
        }
        return false;
    }

    /** Image URIs for a module: the feed's icon, then the module's bundled icon. */
    public ArrayList<String> getImages(Module module, Feed feed, ImageLocation location) {
        ArrayList<String> images = new ArrayList<>();
        if (feed != null && !TextUtils.isEmpty(feed.getFavIcon()))
            images.add(feed.getFavIcon());
        String icon = module == null || module.getIcon() == null ? "feed.webp" : module.getIcon();
        images.add("asset:///launcher/" + icon);
        return images;
    }
}
