/*
 * DownloadService subclass that runs the shared DownloadManager from
 * ExoDownLoadManger.getSingle(), so initDownloadManager must have run before this service starts.
 */
package com.wellaren.exoplayer;

import android.app.Notification;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;

import java.util.List;

/**
 * Keeps the app's DownloadManager running while downloads are in progress (no notification).
 */
public class ExoDownloadService extends DownloadService {

    public ExoDownloadService() {
        super(FOREGROUND_NOTIFICATION_ID_NONE);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }

    @Override
    protected Scheduler getScheduler() {
        // Null means no Scheduler restarts the downloads while this service is not running.
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        return null;
    }
}
