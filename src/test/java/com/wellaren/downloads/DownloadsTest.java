/*
 * Drives the Downloads module end to end under Robolectric. Each test starts a local FeedServer
 * and a MainActivity, marks the network as validated so downloads may start, and releases the
 * player and stops the server afterwards. The download helper saves a feed item whose enclosure is
 * served audio, then starts its offline download from the playlist row's long-press menu.
 * openDownloads and showTab then reach the module's two tabs, the download list and the local
 * folder list. Helpers from PlayerTest save items, find rows and pump the main looper until a
 * condition holds, because downloads finish on background threads.
 */
package com.wellaren.downloads;

import static com.wellaren.player.PlayerTest.idle;
import static com.wellaren.player.PlayerTest.item;
import static com.wellaren.player.PlayerTest.openPlayer;
import static com.wellaren.player.PlayerTest.playlist;
import static com.wellaren.player.PlayerTest.row;
import static com.wellaren.player.PlayerTest.save;
import static com.wellaren.player.PlayerTest.titles;
import static com.wellaren.player.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import server.FeedServer;

/** The Downloads module: the ExoPlayer downloads of feed items and the files in the download folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DownloadsTest {
    private FeedServer server;
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        // Read access is granted before any test opens the local file list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the network is there and reaches the internet, so downloads may start
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Each callback already registered is handed the new capabilities directly, so listeners
        // created during activity setup see the validated network too.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        // Lets the main-thread work posted by those callbacks run before a test starts.
        idle();
    }

    @After
    public void tearDown() {
        // The media manager's player is released before the server stops, so nothing is left
        // playing or reading from the server.
        app.mediaManager.getPlayer().release();
        server.stop();
    }

    /** Downloads the episode through its playlist menu. */
    private void download(String title) throws Exception {
        // The enclosure is audio served at /episode.wav with 2 passed to addAudio, and the file
        // length checked below comes from the same count.
        save(app, item(title, server.addAudio("/episode.wav", 2), "audio/wav", 1));
        openPlayer(activity, app);
        RecyclerView list = playlist(activity);
        waitFor(() -> row(list, title) != null);
        // A long press on the row opens the item menu as a dialog, and idle lets it show before
        // the menu entry is clicked.
        row(list, title).performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_offline_download).performClick();
    }

    private void openDownloads() {
        // The module id is looked up by guid, and the first module with the downloads guid is
        // opened.
        activity.openModule("Downloads", app.databaseManager.getModulesByGuid("downloads").get(0).getModuleId(), "downloads", false, false);
        idle();
    }

    private void showTab(int index) {
        // A TabLayout's first child holds one view per tab, so clicking the child at index selects
        // that tab; index 1 is the local files tab in the tests below.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private RecyclerView localFiles() {
        // Once tab 1 is shown, the first recyclerView inside the view pager is the local file
        // list.
        return activity.findViewById(R.id.view_pager).findViewById(R.id.recyclerView);
    }

    @Test
    public void aDownloadedEnclosureShowsInTheDownloadsAndThenAsALocalFile() throws Exception {
        download("Episode 1");
        openDownloads();
        assertTrue(activity.findViewById(R.id.tabs).isShown());
        RecyclerView downloads = activity.findViewById(R.id.exo_listview);
        // Waits for exactly one row whose status reads Downloaded, because the download completes
        // on a background thread.
        waitFor(() -> downloads.getChildCount() == 1 && text(downloads.getChildAt(0), R.id.status).equals("Downloaded"));
        assertEquals("Episode 1.mp4", text(downloads.getChildAt(0), R.id.title));

        File file = new File(app.fileManager.getFolder(), "Episode 1.mp4");
        waitFor(file::exists);
        // Worked number: 44 + 2*8000*2 = 32044 bytes, the same length the feed parser test's RSS
        // enclosure declares for its served audio.
        assertEquals(44 + 2 * 8000 * 2, file.length());
        showTab(1);
        // The finished file must also appear as the only entry in the local files tab.
        waitFor(() -> titles(localFiles()).equals(Arrays.asList("Episode 1.mp4")));
    }

    @Test
    public void removingADownloadTakesItOffTheList() throws Exception {
        download("Episode 1");
        openDownloads();
        RecyclerView downloads = activity.findViewById(R.id.exo_listview);
        waitFor(() -> downloads.getChildCount() == 1);
        // The row's remove button starts the removal. The wait below needs both the list to be
        // empty and the ExoPlayer download tracker to hold no download.
        downloads.getChildAt(0).findViewById(R.id.download_remove).performClick();
        waitFor(() -> downloads.getChildCount() == 0 && app.mediaManager != null
                && com.wellaren.exoplayer.ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().isEmpty());
    }

    @Test
    public void localFilesSortByTheChosenOrder() throws Exception {
        // Files are written in the order b, a, c with sizes of 300, 100 and 200 bytes, so name
        // order and size order differ.
        for (String[] file : new String[][]{{"b.txt", "300"}, {"a.txt", "100"}, {"c.txt", "200"}}) {
            try (FileOutputStream out = new FileOutputStream(new File(app.fileManager.getFolder(), file[0]))) {
                out.write(new byte[Integer.parseInt(file[1])]);
            }
        }
        openDownloads();
        showTab(1);
        // The first listing is by name: a, b, c.
        waitFor(() -> titles(localFiles()).equals(Arrays.asList("a.txt", "b.txt", "c.txt")));

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the third sort option reorders the list to b (300), c (200), a (100), which is
        // largest size first.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        waitFor(() -> titles(localFiles()).equals(Arrays.asList("b.txt", "c.txt", "a.txt")));
    }

    @Test
    public void anEmptyFolderShowsTheEmptyView() throws Exception {
        openDownloads();
        showTab(1);
        View empty = activity.findViewById(R.id.view_pager).findViewById(R.id.empty);
        // With no files in the folder, the empty view is made visible.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }
}
