/*
 * Runs MainActivity on a fixed 360×640 dp xhdpi screen with native graphics, then saves its window
 * as a PNG. Two feeds are served locally: RSS news and an Atom blog. The Link rows of all three
 * seeded feeds are pointed at the local server before the activity starts. The test polls until
 * the feed list has rows, then draws the decor view into a bitmap.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import server.FeedServer;

/** The README's start command: runs the real MainActivity and writes its window to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // The seeded feeds are read from the stand-in feed server.
        FeedServer feeds = new FeedServer();
        // Two RSS items with a guid and pubDate each, enough for a list with more than one row.
        feeds.addFeed("/news.xml", "<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>Bridge reopens</title><guid>n1</guid><pubDate>Mon, 01 Jan 2024 08:00:00 GMT</pubDate></item>"
                + "<item><title>Market on Sunday</title><guid>n2</guid><pubDate>Wed, 03 Jan 2024 08:00:00 GMT</pubDate></item>"
                + "</channel></rss>");
        // The blog is an Atom feed with id and updated in place of guid and pubDate, so both
        // formats appear in the picture.
        feeds.addFeed("/blog.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
                + "<entry><id>b1</id><title>A new season</title><updated>2024-01-02T09:00:00Z</updated></entry></feed>");
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Each pair maps a seeded feed guid to a server path; "/podcast.xml" was never added, so
        // that feed yields nothing.
        for (String[] feed : new String[][]{{"feed-news", "/news.xml"}, {"feed-blog", "/blog.xml"}, {"feed-podcast", "/podcast.xml"}})
            app.databaseManager.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? WHERE Guid = ?", new Object[]{feeds.url(feed[1]), feed[0]});

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 100 rounds of 50 ms (about 5 s). It ends once any feed list has rows, and a
        // timeout does not fail, so the picture is taken anyway.
        for (int i = 0; i < 100 && !shown(activity.findViewById(R.id.feedItemList)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more second of looper time lets posted work and animations settle before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The feeds are already loaded, so drawing does not need the server.
        feeds.stop();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Null before a list is inflated; the cast expects the feed list to be a RecyclerView.
     */
    private static boolean shown(View list) {
        return list != null && ((RecyclerView) list).getChildCount() > 0;
    }
}
