/*
 * Mirrors the DownloadManager's downloads in a map keyed by request URI. The constructor loads the
 * stored index, then the listener callbacks keep the map current and notify registered Listeners.
 * Screens look downloads up by media URL string, which is parsed into the same URI key. When a
 * download first reaches STATE_COMPLETED, a single background thread copies its cached bytes into
 * the download folder, using the file name stored in the request data.
 */
package com.wellaren.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.core.util.ErrorLogger;

/**
 * The downloads of the DownloadManager by media URI, kept current by its events. A download's id is
 * the feed item's id and its data the file name under which it is saved in the download folder once
 * it has completed.
 */
public class DownloadTracker implements DownloadManager.Listener {

    /** Told on the main thread whenever a download was added, changed or removed. */
    public interface Listener {
        void onDownloadsChanged();
    }

    private final Context context;
    private final DownloadManager downloadManager;
    private final Class<? extends DownloadService> serviceClass;
    private final Cache cache;
    private final File folder;
    /**
     * Keyed by the parsed Uri, so a lookup matches only a URL whose string form equals the one the
     * download was requested with.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Executor exporter = Executors.newSingleThreadExecutor();

    public DownloadTracker(Context context, DownloadManager downloadManager, Class<? extends DownloadService> serviceClass, Cache cache, File folder) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.serviceClass = serviceClass;
        this.cache = cache;
        this.folder = folder;
        // Loads the downloads already in the index before registering as a listener, so the map
        // starts out complete. If reading fails, the error is logged and the map keeps whatever
        // was read so far.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
        downloadManager.addListener(this);
    }

    public HashMap<Uri, Download> getDownloads() {
        return downloads;
    }

    /** The download of this media URL, or null. */
    public Download getDownload(String mediaUrl) {
        return mediaUrl == null ? null : downloads.get(Uri.parse(mediaUrl));
    }

    /** Starts downloading url; it is saved as "title.extension". Progressive media need no track choice, so fm and renderersFactory are not used. */
    public void download(FragmentManager fm, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // Builds the saved name from the title, or from the id when the title is null. Each of \ /
        // : * ? " < > | is replaced by _, then the result is trimmed. For example, title "A/B: C "
        // with extension mp3 gives "A_B_ C.mp3".
        String fileName = (title == null ? id : title).replaceAll("[\\\\/:*?\"<>|]", "_").trim() + "." + extension;
        // The id becomes the request id that pause, resume and remove pass back later. The file
        // name travels as UTF-8 request data and is read back by getFileName.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(fileName)).build());
        try {
            DownloadService.start(context, serviceClass);
        } catch (RuntimeException ex) {
            // The downloads go on without the service while the app is open.
            ErrorLogger.log(ex);
        }
    }

    public void pause(String mediaUrl) {
        Download download = getDownload(mediaUrl);
        // Unknown URLs are ignored. A non-zero stop reason stops the download, and
        // STOP_REASON_NONE in resume lets it continue.
        if (download != null)
            downloadManager.setStopReason(download.request.id, 1);
    }

    public void resume(String mediaUrl) {
        Download download = getDownload(mediaUrl);
        if (download != null)
            downloadManager.setStopReason(download.request.id, Download.STOP_REASON_NONE);
    }

    public void remove(String mediaUrl) {
        // The map entry is not dropped here; it goes when onDownloadRemoved arrives.
        Download download = getDownload(mediaUrl);
        if (download != null)
            downloadManager.removeDownload(download.request.id);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The name the download is saved under. */
    public static String getFileName(Download download) {
        return Util.fromUtf8Bytes(download.request.data);
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        // put returns the previous entry, so the export runs only on the move into
        // STATE_COMPLETED. It does not run again for repeated completed events, or for downloads
        // that were already completed when the index was loaded.
        Download previous = downloads.put(download.request.uri, download);
        if (download.state == Download.STATE_COMPLETED && (previous == null || previous.state != Download.STATE_COMPLETED))
            export(download);
        notifyListeners();
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
        notifyListeners();
    }

    private void notifyListeners() {
        for (Listener listener : listeners)
            listener.onDownloadsChanged();
    }

    /** Copies the completed download from the cache into the download folder. */
    private void export(final Download download) {
        exporter.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(folder, getFileName(download));
                // Writes to name.part first and renames only after a full copy, so an incomplete
                // file never has the final name. If the copy or the rename fails, the part file is
                // deleted.
                File partial = new File(folder, file.getName() + ".part");
                // With no upstream source, this reads only what the cache holds.
                CacheDataSource source = new CacheDataSource(cache, null);
                boolean copied = false;
                try (OutputStream out = new FileOutputStream(partial)) {
                    // Uses customCacheKey so the bytes are found under the same key the download
                    // stored them with.
                    source.open(new DataSpec.Builder().setUri(download.request.uri).setKey(download.request.customCacheKey).build());
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = source.read(buffer, 0, buffer.length)) != -1)
                        out.write(buffer, 0, n);
                    copied = true;
                } catch (IOException ex) {
                    ErrorLogger.log(ex);
                } finally {
                    try {
                        source.close();
                    } catch (IOException ex) {
                        ErrorLogger.log(ex);
                    }
                }
                if (!copied || !partial.renameTo(file))
                    partial.delete();
            }
        });
    }
}
