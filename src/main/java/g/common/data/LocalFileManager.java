package g.common.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's download folder and the files in it.
 */
public class LocalFileManager {

    public enum SortOrder {
        Name,
        Date,
        Size
    }

    private final File folder;

    public LocalFileManager(Context context) {
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable; the internal folder
        // of the same name is used instead.
        folder = external != null ? external : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        // The result is ignored; mkdirs also returns false when the folder already exists.
        folder.mkdirs();
    }

    public File getFolder() {
        return folder;
    }

    /** The finished files: by name A-Z, newest first, or largest first. */
    public List<File> getFiles(SortOrder order) {
        File[] found = folder.listFiles();
        List<File> files = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable; that is treated as
        // empty.
        for (File file : found == null ? new File[0] : found) {
            // Files ending in ".part" are not finished and are left out.
            if (file.isFile() && !file.getName().endsWith(".part"))
                files.add(file);
        }
        Comparator<File> comparator;
        switch (order) {
            case Date:
                // b is compared before a, so the newest comes first.
                comparator = (a, b) -> Long.compare(b.lastModified(), a.lastModified());
                break;
            case Size:
                comparator = (a, b) -> Long.compare(b.length(), a.length());
                break;
            default:
                comparator = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
                break;
        }
        Collections.sort(files, comparator);
        return files;
    }
}
