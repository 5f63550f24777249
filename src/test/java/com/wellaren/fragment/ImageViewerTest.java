/*
 * Drives ImageViewerActivity under Robolectric with native graphics, so real PNG files can be
 * written and decoded. images writes small PNGs into the cache folder and returns their paths.
 * viewerIntent wraps those paths in the extras a local media list sends, with downloading off.
 * Tests poll currentPage, which finds the resumed page fragment inside the viewer's pager, to
 * check which image is on screen after a gallery pick or a recreation. Other tests read shadow
 * DownloadManager requests and started intents to check the download and share actions.
 */
package com.wellaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.wellaren.R;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.mediapicker.MultiImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The image viewer as the media lists start it: gallery jump, download, rotation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    @Test
    public void galleryPickShowsThePickedImage() throws Exception {
        ArrayList<String> links = images(3);
        // The viewer opens on position 0 with the gallery button shown.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent(links, true)).setup().get();
        MediaLocalTest.waitFor(() -> currentPage(viewer) != null);

        viewer.findViewById(R.id.gallery_button).performClick();
        // The gallery button starts the picker for a result and passes the viewer's whole link
        // list.
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(links, started.intent.getStringArrayListExtra("user_defined_image_list"));

        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, started.intent).setup().get();
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the grid has one cell per image.
        MediaLocalTest.waitFor(() -> grid.getChildCount() == 3);
        // Picking the third cell finishes the picker with RESULT_OK.
        grid.getChildAt(2).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result intent is delivered back to the viewer as its activity result.
        shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The viewer then moves to the picked image: the current page shows link 2, and the pager
        // is at index 2.
        MediaLocalTest.waitFor(() -> currentPage(viewer) != null && links.get(2).equals(currentPage(viewer).imageLink));
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void downloadQueuesTheImageIntoTheDownloadFolderWithTheCookieOnlyForItsDomain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("COOKIE_STRING", "sid=1").putExtra("COOKIE_DOMAIN", "127.0.0.1")
                .putStringArrayListExtra("IMAGE_LINKS", new ArrayList<>(Arrays.asList("http://127.0.0.1:9/pics/cat.png", "http://pics.example.com/dog.png")));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();

        assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_download_image).isVisible());
        // No SHOW_DOWNLOAD extra is given here, and the download item is visible.
        shadowOf(viewer).clickMenuItem(R.id.menu_download_image);

        DownloadManager manager = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // Exactly one request, for the current image, saved under its file name in the app's
        // external downloads folder.
        assertEquals(Uri.parse("http://127.0.0.1:9/pics/cat.png"), shadowOf(request).getUri());
        File folder = viewer.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(folder, "cat.png")), shadowOf(request).getDestination());
        assertEquals("Downloading: cat.png", ShadowToast.getTextOfLatestToast());
        // The cookie goes out as a Cookie header because the image's host matches the domain.
        assertEquals(Collections.singletonList(Pair.create("Cookie", "sid=1")), shadowOf(request).getRequestHeaders());

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        // On the second page, whose host differs, the request carries no headers.
        shadowOf(viewer).clickMenuItem(R.id.menu_download_image);
        assertEquals(Uri.parse("http://pics.example.com/dog.png"), shadowOf(shadowOf(manager).getRequest(1)).getUri());
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getRequestHeaders().isEmpty());
    }

    @Test
    public void shareHandsTheCachedImageOnThroughTheFileProvider() throws Exception {
        String link = "http://127.0.0.1:9/pics/cat.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putStringArrayListExtra("IMAGE_LINKS", new ArrayList<>(Collections.singletonList(link)));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // A one-byte entry holding 7 is put in Fresco's main disk cache under the link, so sharing
        // can find the image without a download.
        ImagePipelineFactory.getInstance().getMainFileCache().insert(new SimpleCacheKey(link), out -> out.write(7));

        shadowOf(viewer).clickMenuItem(R.id.menu_share);
        // The started activity is a chooser, and the actual send intent travels in its
        // EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI, and reading it returns the cached byte, showing that the
        // file provider serves the cache entry.
        assertEquals("content", stream.getScheme());
        try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
            assertEquals(7, in.read());
        }
    }

    @Test
    public void theLocalListsHideDownload() throws Exception {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent(images(1), true)).setup().get();
        // viewerIntent sets SHOW_DOWNLOAD to false, which hides the download item.
        assertFalse(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_download_image).isVisible());
    }

    @Test
    public void recreatedViewerKeepsTheImageShown() throws Exception {
        ArrayList<String> links = images(3);
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent(links, true)).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        MediaLocalTest.waitFor(() -> currentPage(controller.get()) != null && links.get(2).equals(currentPage(controller.get()).imageLink));

        // recreate destroys and rebuilds the activity with its saved state, and the pager must
        // come back at index 2 showing the same image.
        controller.recreate();
        MediaLocalTest.waitFor(() -> currentPage(controller.get()) != null);
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(links.get(2), currentPage(controller.get()).imageLink);
    }

    /** The page on screen: the pager resumes only its current page. */
    static ImageViewerItemFragment currentPage(ImageViewerActivity viewer) {
        // Looks only at ImageViewerFragment's child fragments and returns the first resumed page,
        // or null while none is resumed.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageViewerFragment) {
                for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
                    if (page instanceof ImageViewerItemFragment && page.isResumed())
                        return (ImageViewerItemFragment) page;
                }
            }
        }
        return null;
    }

    /** As MediaLocalFileFragment starts the viewer. */
    private static Intent viewerIntent(ArrayList<String> links, boolean gallery) {
        // SHARE_TITLE and SHARE_URL are empty, the start position is 0, and downloading is off.
        return new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("SHARE_TITLE", "").putExtra("SHARE_URL", "")
                .putExtra("SHOW_GALLERY_BUTTON", gallery).putExtra("SELECTED_POSITION", 0)
                .putExtra("SHOW_DOWNLOAD", false).putStringArrayListExtra("IMAGE_LINKS", links);
    }

    private static ArrayList<String> images(int count) throws Exception {
        ArrayList<String> links = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each bitmap is 4+i pixels wide, so image0 is 4x4, image1 is 5x4 and image2 is
                // 6x4, and no two files are the same.
                Bitmap.createBitmap(4 + i, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            links.add(file.getPath());
        }
        return links;
    }
}
