package com.wellaren.context;

import android.net.Uri;

/**
 * Smaller versions of web images, which the viewer shows while the full image loads.
 */
public class ImageHelper {

    /**
     * The thumbnail of an image on a host with a known thumbnail naming scheme (Imgur: "m" after the
     * id; YouTube stills: mqdefault.jpg), or null when there is none.
     */
    public Uri getThumbnailUri(Uri imageUri) {
        String host = imageUri.getHost();
        String name = imageUri.getLastPathSegment();
        if (host == null || name == null) {
            return null;
        }
        String path = imageUri.getPath();
        // Example: path "/a/abc.jpg" with name "abc.jpg" gives folder "/a/".
        String folder = path.substring(0, path.length() - name.length());
        int dot = name.lastIndexOf('.');
        // dot > 0 skips names without an extension or starting with a dot. Example: "/abc.jpg"
        // becomes "/abcm.jpg".
        if (host.equals("i.imgur.com") && dot > 0) {
            return imageUri.buildUpon().path(folder + name.substring(0, dot) + "m" + name.substring(dot)).build();
        }
        // Example: "/vi/ID/hqdefault.jpg" becomes "/vi/ID/mqdefault.jpg", while mqdefault.jpg
        // itself gives null.
        if (host.equals("i.ytimg.com") && folder.startsWith("/vi/") && !name.equals("mqdefault.jpg")) {
            return imageUri.buildUpon().path(folder + "mqdefault.jpg").build();
        }
        return null;
    }
}
