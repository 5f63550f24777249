package g.common.helper;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type of a file from its extension.
 */
public class MimeTypeUtils {

    /** Returns "" when the type is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash is in a folder name, as in "a.b/c", so there is no
        // extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "";
    }
}
