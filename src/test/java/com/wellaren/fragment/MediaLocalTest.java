/*
 * Drives MainActivity's local image, audio and video modules against rows inserted through the
 * content resolver into MediaStoreProvider. setUp registers that provider under the "media"
 * authority, and the provider records every cursor it returns. Each test grants or withholds the
 * storage read permission, inserts rows with addRow or addImage, and opens a module by guid with
 * open. It then polls the main looper with waitFor until the expected RecyclerView is shown with
 * the expected child count. The checks cover folder order and counts, the files a folder opens,
 * the intent handed to ImageViewerActivity, the layout toggle, the denied-permission case, and
 * whether the loaders closed their cursors.
 */
package com.wellaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.R;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The local-media screens on rows in a MediaStore stand-in: folders, a folder's files, the viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLocalTest {
    private ApplicationContext app;
    private MainActivity activity;
    /**
     * cursorsClosed inspects the cursors this provider handed out; setUp creates a fresh provider
     * before each test.
     */
    private MediaStoreProvider provider;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void imageFoldersOpenTheirFilesAndATapOpensTheViewerOnThatImage() throws Exception {
        // Granted before open, so the module finds the permission already held;
        // deniedPermissionLeavesTheListEmpty covers the request made when it is not.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // date_added values 1, 2 and 3 fix the order: Camera's rows are 1 and 2, and Screenshots
        // holds the newest row, 3.
        String older = addImage("Camera", "older", 1, 4, 4);
        String newer = addImage("Camera", "newer", 2, 6, 3);
        addImage("Screenshots", "shot", 3, 4, 4);
        open("local-image");

        RecyclerView folders = waitForList(R.id.articleslist_list, 2);
        // Screenshots, whose only row has date_added 3, is expected above Camera; Camera's
        // subtitle is its file count, "2".
        assertEquals("Screenshots", text(folders.getChildAt(0), R.id.title));
        assertEquals("Camera", text(folders.getChildAt(1), R.id.title));
        assertEquals("2", text(folders.getChildAt(1), R.id.subtitle));

        folders.getChildAt(1).performClick();
        // The files list has its own id, R.id.list, so this wait only passes once the folder's
        // files are on screen.
        RecyclerView files = waitForList(R.id.list, 2);
        assertEquals("Pictures - Camera", activity.getSupportActionBar().getTitle().toString());
        // the folder and file loads closed their cursors
        waitFor(this::cursorsClosed);

        // Files are listed newest first, [newer, older], so child 1 is the older image, which the
        // viewer must open on.
        files.getChildAt(1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageViewerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The intent carries every path in the folder in list order, newer (date_added 2) before
        // older (date_added 1), not just the tapped one.
        assertEquals(Arrays.asList(newer, older), started.intent.getStringArrayListExtra("IMAGE_LINKS"));

        // Robolectric records the started activity but does not launch it, so the viewer is built
        // here from the captured intent.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, started.intent).setup().get();
        // A current page whose progress bar is GONE marks the end of that page's image load.
        waitFor(() -> ImageViewerTest.currentPage(viewer) != null && ImageViewerTest.currentPage(viewer).progressBar.getVisibility() == View.GONE);
        ImageViewerItemFragment page = ImageViewerTest.currentPage(viewer);
        assertEquals(older, page.imageLink);
        assertTrue(page.photoView.getHierarchy().hasImage());

        // Back returns to the folder list, which loads again without doubling its folders
        activity.onBackPressed();
        folders = waitForList(R.id.articleslist_list, 2);
        // An extra second of looper time gives a repeated load the chance to append duplicate
        // folders before the adapter count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, folders.getAdapter().getItemCount());
    }

    @Test
    public void audioFolderListsItsSongsNewestFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Durations are in milliseconds: 185_000 is 3 min 5 s and 61_000 is 1 min 1 s; Episode 2
        // has the later date_added.
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/music/Podcasts/a.mp3", "Podcasts", "Episode 1", 185_000, 1);
        addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/music/Podcasts/b.mp3", "Podcasts", "Episode 2", 61_000, 2);
        open("local-audio");

        RecyclerView folders = waitForList(R.id.articleslist_list, 1);
        assertEquals("Podcasts", text(folders.getChildAt(0), R.id.title));
        folders.getChildAt(0).performClick();

        RecyclerView songs = waitForList(R.id.list, 2);
        assertEquals("Episode 2", text(songs.getChildAt(0), R.id.title));
        // 61_000 ms is 61 s, or 1 minute 1 second, shown as "01:01".
        assertEquals("01:01", text(songs.getChildAt(0), R.id.duration));
        assertEquals("Episode 1", text(songs.getChildAt(1), R.id.title));
        assertEquals("Music - Podcasts", activity.getSupportActionBar().getTitle().toString());
        // the folder and song loads closed their cursors
        waitFor(this::cursorsClosed);
    }

    @Test
    public void deniedPermissionLeavesTheListEmpty() {
        // No permission is granted here, so opening the module leads to a permission request
        // instead of a load.
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/movies/Clips/a.mp4", "Clips", "a", 5_000, 1);
        open("local-video");

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(1029, request.requestCode);
        // The denial is delivered through the same request code and permission list the activity
        // asked with, as the system would.
        activity.onRequestPermissionsResult(1029, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling a full second leaves time for any load to finish, so the zero count below is not
        // an early reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        RecyclerView folders = activity.findViewById(R.id.articleslist_list);
        assertEquals(0, folders.getChildCount());
    }

    @Test
    public void layoutToggleSwitchesFolderTilesBetweenGridAndList() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/movies/Clips/a.mp4", "Clips", "a", 5_000, 1);
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/movies/Trips/b.mp4", "Trips", "b", 5_000, 2);
        open("local-video");
        RecyclerView folders = waitForList(R.id.articleslist_list, 2);
        // Folders start as a two-column grid.
        assertEquals(2, ((GridLayoutManager) folders.getLayoutManager()).getSpanCount());

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.option_menu_toggle_layout_list).isVisible());
        shadowOf(activity).clickMenuItem(R.id.option_menu_toggle_layout_list);
        // The wait checks both the child count and the tile class, because the tiles are rebound
        // after the toggle.
        waitFor(() -> folders.getChildCount() == 2 && folders.getChildAt(0) instanceof LinearLayout);
        // In list mode the tiles are LinearLayout rows, while the layout manager is still a
        // GridLayoutManager, now with 3 spans; the choice is stored as layout type 0.
        assertEquals(3, ((GridLayoutManager) folders.getLayoutManager()).getSpanCount());
        assertEquals(0, app.preferences.getLayoutType());
    }

    /**
     * Builds a fresh MainActivity, takes the first module row with this guid, and opens it as a
     * user would; 100 ms of looper time lets the fragment transaction run.
     */
    private void open(String guid) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Module module = app.databaseManager.getModulesByGuid(guid).get(0);
        activity.openModule(module.getType(), module.getModuleId(), guid, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Writes a real PNG of the given size to cacheDir/bucket/title.png so the viewer has a file to
     * decode, then adds a row with duration 0 pointing at it; the returned path is what
     * IMAGE_LINKS is expected to hold.
     */
    private String addImage(String bucket, String title, long dateAdded, int width, int height) throws Exception {
        File file = new File(new File(app.getCacheDir(), bucket), title + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath(), bucket, title, 0, dateAdded);
        return file.getPath();
    }

    private void addRow(Uri table, String path, String bucket, String title, int duration, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Equal bucket names give equal hashCode values, so rows of one folder share a bucket id.
        values.put(MediaStore.MediaColumns.BUCKET_ID, bucket.hashCode());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        app.getContentResolver().insert(table, values);
    }

    /**
     * isShown excludes a list whose fragment is hidden, such as the folder list behind a folder's
     * files; the view is looked up again after the wait.
     */
    private RecyclerView waitForList(int id, int count) {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.isShown() && list.getChildCount() == count;
        });
        return activity.findViewById(id);
    }

    private boolean cursorsClosed() {
        // This is false while no cursor has been handed out, so it passes only after at least one
        // query and only once every one of those cursors is closed.
        return !provider.cursors.isEmpty() && provider.cursors.stream().allMatch(android.database.Cursor::isClosed);
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 10 s of wall time, advancing the main looper by 20 ms of virtual time and
     * sleeping 10 ms of real time so background loaders progress; it fails with "timed out", and
     * an interrupt becomes an AssertionError.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
