package com.wellaren.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's ExoPlayer downloads: one DownloadManager with its index (ExoDatabaseProvider) and cache,
 * and the tracker the screens ask about them. The application initializes it at start.
 */
public class ExoDownLoadManger {
    /**
     * Created eagerly, but every getter returns null until initDownloadManager has run.
     */
    private static final ExoDownLoadManger single = new ExoDownLoadManger();

    private Cache cache;
    private DownloadManager downloadManager;
    private DownloadTracker tracker;
    private DataSource.Factory upstreamFactory;

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    /** Sets up the downloads; completed ones are also saved as files in folder. A second call starts over. */
    public synchronized void initDownloadManager(Context context, Class<? extends DownloadService> serviceClass, File folder) {
        // Releases the old manager and cache first. SimpleCache allows one instance per folder, so
        // a second one on "downloads" would throw otherwise.
        if (downloadManager != null) {
            downloadManager.release();
            cache.release();
        }
        Context app = context.getApplicationContext();
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(app);
        // The evictor never evicts, so downloaded media stays in the cache until its download is
        // removed.
        cache = new SimpleCache(new File(app.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Lets an enclosure URL that redirects between http and https still load.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        // Handles file and content URIs itself and passes http(s) to httpFactory, so local files
        // play through the same factory.
        upstreamFactory = new DefaultDataSourceFactory(app, httpFactory);
        downloadManager = new DownloadManager(app, databaseProvider, cache, httpFactory, Executors.newFixedThreadPool(2));
        tracker = new DownloadTracker(app, downloadManager, serviceClass, cache, folder);
        // Runs after the tracker exists, so the tracker hears every event the resumed downloads
        // raise.
        downloadManager.resumeDownloads();
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /** Reads downloaded media from the cache and everything else (network, files) from its source. */
    public DataSource.Factory getDataSourceFactory() {
        // A null sink means playback reads from the cache but never writes to it. Streamed media
        // therefore never fills the download cache, which is never evicted.
        return new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstreamFactory).setCacheWriteDataSinkFactory(null);
    }
}
