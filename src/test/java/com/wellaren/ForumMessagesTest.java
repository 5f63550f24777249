package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumConversationFragment;
import com.wellaren.fragment.forum.ForumMessageTabFragment;
import com.wellaren.fragment.forum.ForumPeopleFragment;
import com.wellaren.fragment.forum.ForumStatisticsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ForumServer;

/**
 * The forum's messages, conversations, members, statistics and profiles, driven through their
 * screens in MainActivity's content frame against the stand-in forum server, signed in as ann.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumMessagesTest {
    private ForumServer server;
    private long moduleId;
    private String ann;
    private String bob;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // No key is given here; key() below reads the one the server uses.
        server = new ForumServer();
        server.start();
        ann = server.addUser("ann", "secret", false);
        bob = server.addUser("bob", "hunter2", false);

        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The first module with guid "forum" is reused, with its settings pointed at this server.
        moduleId = app.databaseManager.getModulesByGuid("forum").get(0).getModuleId();
        app.databaseManager.updateModuleJsonData(moduleId, "{\"Url\":\"" + server.url() + "\",\"Key\":\"" + server.key() + "\"}");
        // Signed in before the activity starts, so every screen opens as ann.
        assertTrue(app.forumApi.signIn(moduleId, "ann", "secret").success);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void inboxListsItsMessagesAndOpensOne() throws Exception {
        server.addMessage(bob, ann, "Lunch?", "Meet at noon by the fountain");
        open(new ForumMessageTabFragment());
        // The rows load in the background; wait until the message's title is on screen.
        waitUntil(() -> shown(activity.getWindow().getDecorView(), "Lunch?") != null);
        assertNotNull(shown(activity.getWindow().getDecorView(), "Inbox"));

        clickRow(shown(activity.getWindow().getDecorView(), "Lunch?"));
        // The message opens in a dialog once its text has loaded.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the view where an AlertDialog shows its message.
        assertEquals("Meet at noon by the fountain", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aNewMessageIsSentAndListedInSent() throws Exception {
        open(new ForumMessageTabFragment());
        View root = activity.getWindow().getDecorView();
        // The Sent tab on screen means the tabs are built before the menu is used.
        waitUntil(() -> shown(root, "Sent") != null);

        shadowOf(activity).clickMenuItem(R.id.create_message_menu_item);
        // Robolectric only records the request, so the compose screen is built from its intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewMessageActivity compose = Robolectric.buildActivity(ForumNewMessageActivity.class, request.intent).setup().get();
        ((EditText) compose.findViewById(R.id.compose_to)).setText("bob");
        ((EditText) compose.findViewById(R.id.compose_title)).setText("Books");
        ((EditText) compose.findViewById(R.id.compose_text)).setText("I have your books");
        compose.findViewById(R.id.compose_send).performClick();
        // Sending runs in the background; the screen finishes once the server accepts it.
        waitUntil(compose::isFinishing);
        // A sent message finishes with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());

        // Switch to Sent and refresh, so the list loads again with the new message.
        shown(root, "Sent").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.refresh_menu_item);
        waitUntil(() -> shown(root, "Books") != null);
    }

    @Test
    public void newMessageOnTheInboxOpensOneComposeScreen() throws Exception {
        open(new ForumMessageTabFragment());
        waitUntil(() -> shown(activity.getWindow().getDecorView(), "Sent") != null);

        shadowOf(activity).clickMenuItem(R.id.create_message_menu_item);
        // Exactly one compose screen: a second request would show up here as well.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void conversationOpensOnItsPostsAndAReplyAppears() throws Exception {
        // From bob to ann, titled "Trip", with its first message as the text.
        server.addConversation(bob, "Trip", "Shall we go on Sunday?", ann);
        open(new ForumConversationBoxFragment());
        waitUntil(() -> shown(activity.getWindow().getDecorView(), "Shall we go on Sunday?") != null);

        clickRow(shown(activity.getWindow().getDecorView(), "Shall we go on Sunday?"));
        shadowOf(Looper.getMainLooper()).idle();
        // The conversation replaces the box in the content frame under the same tag.
        Fragment conversation = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertTrue(conversation instanceof ForumConversationFragment);
        waitUntil(() -> shown(conversation.getView(), "Shall we go on Sunday?") != null);
        // The action bar shows the conversation's title.
        assertEquals("Trip", activity.getSupportActionBar().getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_reply_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), request.intent.getComponent().getClassName());
        ForumNewConversationActivity reply = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        ((EditText) reply.findViewById(R.id.compose_text)).setText("Count me in");
        reply.findViewById(R.id.compose_send).performClick();
        waitUntil(reply::isFinishing);
        // The result is handed back by hand; it makes the conversation load again with the reply.
        shadowOf(activity).receiveResult(request.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        waitUntil(() -> shown(conversation.getView(), "Count me in") != null);
        // The first message stays above the reply.
        assertNotNull(shown(conversation.getView(), "Shall we go on Sunday?"));
    }

    @Test
    public void membersPageIn() throws Exception {
        // Members 3 to 25 plus ann and bob make 25 members.
        for (int i = 3; i <= 25; i++)
            server.addUser("member" + i, "pw", false);
        open(new ForumPeopleFragment());
        waitUntil(() -> shown(activity.getWindow().getDecorView(), "ann") != null);
        ListView list = (ListView) rowOf(shown(activity.getWindow().getDecorView(), "ann")).getParent();
        // The first page holds 20 rows; the loading footer is not counted.
        assertEquals(20, list.getCount() - list.getFooterViewsCount());

        // the last member row: the footer below it is not selectable
        list.setSelection(19);
        // Reaching the last row loads the other 5.
        waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 25);
        list.setSelection(24);
        waitUntil(() -> shown(list, "member25") != null);
        refreshPagesInAgain(list);
    }

    @Test
    public void theInboxPagesInAgainAfterARefresh() throws Exception {
        // 25 messages: a full page of 20, then 5 more.
        for (int i = 0; i < 25; i++)
            server.addMessage(bob, ann, "Note", "text");
        open(new ForumMessageTabFragment());
        refreshPagesInAgain(pagedIn("Note"));
    }

    @Test
    public void conversationsPageInAgainAfterARefresh() throws Exception {
        for (int i = 0; i < 25; i++)
            server.addConversation(bob, "Trip", "Sunday?", ann);
        open(new ForumConversationBoxFragment());
        refreshPagesInAgain(pagedIn("Sunday?"));
    }

    @Test
    public void statisticsShowTheServersCounts() throws Exception {
        // Two topics with 3 and 2 posts make 5 posts; ann, bob and cid are 3 members.
        String cid = server.addUser("cid", "pw", false);
        String forum = server.addForum(null, "General");
        String first = server.addTopic(forum, bob, "Welcome", "Hello all");
        server.addPost(first, cid, "Hi bob");
        server.addPost(first, cid, "Anyone here?");
        server.addPost(server.addTopic(forum, cid, "Second", "More news"), bob, "Thanks");

        open(new ForumStatisticsFragment());
        View root = activity.getWindow().getDecorView();
        waitUntil(() -> shown(root, "Threads") != null);
        assertEquals("2", valueOf(root, "Threads"));
        assertEquals("5", valueOf(root, "Posts"));
        assertEquals("3", valueOf(root, "Members"));
        // Only bob and cid have posted, so 2 are active; only ann is signed in, so 1 is online.
        assertEquals("2", valueOf(root, "Active members"));
        assertEquals("1", valueOf(root, "Users online"));
    }

    @Test
    public void aMembersProfileListsTheirTopics() throws Exception {
        String forum = server.addForum(null, "General");
        server.addTopic(forum, bob, "Bob's bikes", "I ride a lot");
        server.addTopic(forum, ann, "Ann's plants", "Green things");
        open(new ForumPeopleFragment());
        waitUntil(() -> shown(activity.getWindow().getDecorView(), "bob") != null);

        clickRow(shown(activity.getWindow().getDecorView(), "bob"));
        // Robolectric only records the start, so the profile screen is built from its intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), started.getComponent().getClassName());
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, started).setup().get();
        View root = profile.getWindow().getDecorView();
        shown(root, "Topics").performClick();
        waitUntil(() -> shown(root, "Bob's bikes") != null);
        // Only bob's topics are listed.
        assertNull(shown(root, "Ann's plants"));
    }

    /** The list of the row showing this text, paged in to its 25 rows, 20 a page. */
    private ListView pagedIn(String rowText) throws Exception {
        waitUntil(() -> shown(activity.getWindow().getDecorView(), rowText) != null);
        ListView list = (ListView) rowOf(shown(activity.getWindow().getDecorView(), rowText)).getParent();
        // The first page shows 20 of the 25 rows.
        waitUntil(() -> rows(list) == 20);
        // Selecting the last row, not the footer, loads the next page.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        waitUntil(() -> rows(list) == 25);
        return list;
    }

    /** Refresh loads the first page again, which pages in as before; a later page that fails leaves the rows shown. */
    private void refreshPagesInAgain(ListView list) throws Exception {
        // Round 1 refreshes and pages in all 25 rows. Round 2 stops the server first, so the next
        // page fails and 20 rows remain.
        for (int round = 1; round <= 2; round++) {
            list.setSelection(0);
            clickMenu("Refresh");
            // The list must be shown again with only the first page's 20 rows.
            waitUntil(() -> list.isShown() && rows(list) == 20);
            if (round == 2)
                server.stop();
            list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
            // A failed page shows a toast and adds no rows.
            waitUntil(round == 1 ? () -> rows(list) == 25 : () -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertTrue(list.isShown());
        assertEquals(20, rows(list));
    }

    private static int rows(ListView list) {
        // Header and footer views are not rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Picks the toolbar's menu item with this title, as a tap on it does. */
    private void clickMenu(String title) {
        // Idle first, so the toolbar menu holds the current screen's items.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items count; contentEquals compares the CharSequence title as text.
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        }
        fail("no menu item " + title);
    }

    private void open(Fragment fragment) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        // Tests look up the content fragment by this tag; commitNow adds it before returning.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment, "ContentFrameFragment").commitNow();
    }

    /** Lets the main looper and the background tasks run until the screen shows what is awaited (10 s at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test after 10 s rather than waiting forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets background threads run; idleFor moves the main looper's clock on by
            // 20 ms.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The text view on screen under root that shows exactly this text, or null. */
    private static TextView shown(View root, String text) {
        // isShown is false for a view that is hidden or has a hidden parent, such as an unselected
        // tab's page.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The list row that holds this view. */
    private static View rowOf(View view) {
        // The view must be inside an AdapterView; the loop climbs until its parent is one.
        while (!(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    private static void clickRow(View view) {
        View row = rowOf(view);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // Like a tap: the item listener gets the row's position and id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The value shown beside a label in the statistics card. */
    private static String valueOf(View root, String label) {
        // The label and its value are children of the same row view.
        return ((TextView) ((View) shown(root, label).getParent()).findViewById(R.id.row_value)).getText().toString();
    }
}
