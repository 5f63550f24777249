package com.wellaren.context;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Where the system DownloadManager puts the files the user saves: the app's download folder on
 * external storage (no storage permission needed).
 */
public class DownloadHelper {
    private final Context context;

    public DownloadHelper(Context context) {
        this.context = context;
    }

    private File getDirectory() {
        // getExternalFilesDir can return null when shared storage is unavailable, hence the check
        // in prepare.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Creates the download folder if it is missing. */
    public void prepare() {
        File dir = getDirectory();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /** The file name for a download of url: from the Content-Disposition header, the URL and the MIME type. */
    public String createFileName(String contentDisposition, String url, String mimeType) {
        // A file name in the Content-Disposition header takes precedence over the URL's last
        // segment.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /** A file:// destination in the download folder, as DownloadManager.Request.setDestinationUri takes it. */
    public Uri getFileUri(String fileName) {
        // A null folder leaves just the bare file name as the path.
        return Uri.fromFile(new File(getDirectory(), fileName));
    }
}
