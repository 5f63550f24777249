package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTabFragment;
import com.wellaren.fragment.forum.ForumThreadFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Supplier;

import server.ForumServer;

/** Browsing, reading, replying to and moderating forum topics through the real screens, against ForumServer. */
@RunWith(RobolectricTestRunner.class)
public class ForumTopicsTest {
    private ForumServer server;
    private ApplicationContext app;
    private long moduleId;
    private String topicId;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // This key must match "Key" in the module's settings below.
        server = new ForumServer("key-1");
        server.start();
        String ann = server.addUser("ann", "secret", false);
        // The last argument makes mo a moderator, as the moderation test needs.
        server.addUser("mo", "modpass", true);
        topicId = server.addTopic(server.addForum(null, "General"), ann, "Welcome", "First post");
        // "First post" and 24 replies make 25 posts: page 1 ends with "post 19", page 2 starts
        // with "post 20".
        for (int i = 1; i <= 24; i++) server.addPost(topicId, ann, "post " + i);

        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        moduleId = app.databaseManager.getModulesByGuid("forum").get(0).getModuleId();
        app.databaseManager.updateModuleJsonData(moduleId, "{\"Url\":\"" + server.url() + "\",\"Key\":\"key-1\"}");
        // Nobody is signed in here; tests that need it sign in before opening the topic.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void browsesToATopicReadsItsPostsAndTurnsThePage() {
        openTopic();
        assertEquals("Welcome", activity.getSupportActionBar().getTitle().toString());

        clickMenu(R.id.action_pager_select);
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second page, posts 21 to 25.
        assertEquals("Page 2 (21-25)", pages.getListView().getAdapter().getItem(1).toString());
        shadowOf(pages.getListView()).performItemClick(1);
        // "post 20" is the 21st post, the first on page 2.
        assertTrue(waitFor(() -> shown(activity, "post 20") && !shown(activity, "First post")));
    }

    @Test
    public void aTopicOpenedWithoutACurrentTopicShowsItsEmptyView() {
        assertTrue(app.forumApi.signIn(moduleId, "ann", "secret").success);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_TOPIC_ID", topicId);
        ForumThreadFragment topic = new ForumThreadFragment();
        topic.setArguments(args);
        // With no current topic, the fragment shows its empty view.
        app.forumSession.currentTopic = null;
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, topic).commitNow();
        assertTrue(waitFor(() -> activity.findViewById(R.id.forumthread_empty_view).isShown()));
    }

    @Test
    public void aFavoriteThatFailsAfterTheTopicIsLeftIsDropped() {
        // The server fails subscription requests, so adding the favorite fails.
        server.subscriptions = false;
        assertTrue(app.forumApi.signIn(moduleId, "ann", "secret").success);
        openTopic();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_favorite, 0);
        // The topic is left before the failed result comes back.
        assertTrue(activity.getSupportFragmentManager().popBackStackImmediate());
        // a task started after it on the same serial executor finishes after its result is delivered
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // The task finishing shows the favorite's result was delivered after the topic was gone,
        // and the test did not fail.
        assertTrue(waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED));
    }

    @Test
    public void leavingTheForumWhileItsHeaderMovesEndsWell() {
        openForum();
        ForumTabFragment forum = (ForumTabFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // The header is still moving when the module changes.
        forum.hideHeader();
        activity.openModule("Settings", null, null, false, false);
        // 500 ms lets the header's movement run out after the forum is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(forum.isAdded());
    }

    @Test
    public void repliesToTheTopicWithTheSignatureAndSeesTheNewPost() {
        // The signature is keyed by module id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "-- ann").commit();
        assertTrue(app.forumApi.signIn(moduleId, "ann", "secret").success);
        openTopic();

        clickMenu(R.id.action_reply_topic);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumReplyPostActivity.class.getName(), started.getComponent().getClassName());
        Activity reply = Robolectric.buildActivity(ForumReplyPostActivity.class, started).setup().get();
        ((EditText) reply.findViewById(R.id.text)).setText("Thanks, everyone");
        reply.findViewById(R.id.forum_submit).performClick();
        assertTrue(waitFor(reply::isFinishing));
        // 1 is RESULT_FIRST_USER, set when the reply was posted.
        assertEquals(1, shadowOf(reply).getResultCode());

        // The result is handed back by hand; it makes the topic load again.
        shadowOf(activity).receiveResult(started, 1, null);
        // the last page is loaded again with the reply; its list is kept at its end until the reply is there
        ListView[] page = new ListView[1];
        assertTrue(waitFor(() -> {
            View post = find(activity.getWindow().getDecorView(), "post 20");
            if (post != null)
                page[0] = listOf(post);
            if (page[0] != null)
                page[0].setSelection(page[0].getCount() - 1);
            // The signature follows the text after a blank line.
            return shown(activity, "Thanks, everyone\n\n-- ann");
        }));
    }

    @Test
    public void whereTheForumHasNoSignatureAReplyIsSignedAsSettingsChoose() {
        // No per-forum signature is set, so option "1" from settings applies.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SETTINGS_FORUMS_SIGNATURE_OPTION", "1").commit();
        assertTrue(app.forumApi.signIn(moduleId, "ann", "secret").success);
        openTopic();

        clickMenu(R.id.action_reply_topic);
        Activity reply = Robolectric.buildActivity(ForumReplyPostActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) reply.findViewById(R.id.text)).setText("Thanks");
        reply.findViewById(R.id.forum_submit).performClick();
        assertTrue(waitFor(reply::isFinishing));
        // Zero-based page 1 in pages of 20 starts at the 21st post; the reply, the 26th, is at
        // index 5.
        assertEquals("Thanks\n\nPosted from my " + Build.MODEL + " with Wellaren", app.forumApi.getPosts(moduleId, topicId, 1, 20).data.get(5).content);
    }

    @Test
    public void anEmptyReplyToAPostShowsItsErrorAndKeepsTheDialog() {
        assertTrue(app.forumApi.signIn(moduleId, "ann", "secret").success);
        openTopic();
        View post = waitFor(() -> find(activity.getWindow().getDecorView(), "First post"));
        ((ViewGroup) post.getParent()).findViewById(R.id.forum_post_reply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.text);
        // Idle so the dialog has finished showing before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("Please enter some text", String.valueOf(text.getError()));

        text.setText("me too");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(waitFor(() -> "Reply posted".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // A reply to a post starts with "@" and the post's author; it is at index 5 as above.
        assertEquals("@ann me too", app.forumApi.getPosts(moduleId, topicId, 1, 20).data.get(5).content);
    }

    @Test
    public void aModeratorUnapprovesTheTopic() {
        assertTrue(app.forumApi.signIn(moduleId, "mo", "modpass").success);
        openTopic();

        clickMenu(R.id.action_action);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The topic starts approved, so the first action offered is to unapprove it.
        assertEquals("Unapprove topic", actions.getListView().getAdapter().getItem(0).toString());
        shadowOf(actions.getListView()).performItemClick(0);
        assertTrue(waitFor(() -> "Topic unapproved".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // "Welcome" is the forum's only topic, so it is item 0.
        assertFalse(app.forumApi.getForumTopics(moduleId, app.forumSession.currentTopic.forumId, 0, 20).data.get(0).isApproved);

        clickMenu(R.id.action_action);
        actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Approve topic", actions.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void signingInWithAWrongPasswordShowsTheError() {
        openForum();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The first tab shows the "Sign in" and "Forum settings" rows.
        tabs.getTabAt(0).view.performClick();
        View signIn = waitFor(() -> find(activity.getWindow().getDecorView(), "Sign in"));
        signIn.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ForumSignInActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.forum_user_name)).setText("ann");
        ((EditText) screen.findViewById(R.id.forum_password)).setText("wrong");
        screen.findViewById(R.id.forum_submit).performClick();

        TextView error = screen.findViewById(R.id.forum_error);
        assertTrue(waitFor(error::isShown));
        assertEquals("Wrong user name or password", error.getText().toString());
        // After an error the sign-in screen stays open.
        assertFalse(screen.isFinishing());
        assertFalse(app.forumApi.getForum(moduleId).isSignedIn());
    }

    @Test
    public void theForumSettingsShowTheModulesOwnSignature() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "-- ann").commit();
        openForum();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        waitFor(() -> find(activity.getWindow().getDecorView(), "Forum settings")).performClick();
        Activity settings = Robolectric.buildActivity(ForumSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        clickRow(settings, "Signature for this forum");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("-- ann", ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
    }

    // region helpers

    private void openForum() {
        activity.openModule("Forum", moduleId, "forum", false, false);
        // The forum's root lists "General".
        assertNotNull(waitFor(() -> find(activity.getWindow().getDecorView(), "General")));
    }

    /** Browses from the forum module to the topic "Welcome" and waits for its first post. */
    private void openTopic() {
        openForum();
        clickRow("General");
        clickRow("Welcome");
        assertTrue(waitFor(() -> shown(activity, "First post")));
    }

    private void clickRow(String text) {
        clickRow(activity, text);
    }

    private void clickRow(Activity screen, String text) {
        View row = waitFor(() -> find(screen.getWindow().getDecorView(), text));
        ListView list = listOf(row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static ListView listOf(View view) {
        while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
        return (ListView) view.getParent();
    }

    private void clickMenu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails if the item is hidden, since a tap could not reach it.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A TextView on screen (not on a page scrolled away) showing exactly this text. */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown() && view.getGlobalVisibleRect(new Rect()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Runs the main looper (and background tasks) until the value is there or true, at most 10 s.
     * The screen is drawn on each turn, as the display would, so that pagers finish scrolling.
     */
    private <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        T result;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas());
            result = value.get();
            // A non-null result ends the wait; a Boolean result must also be true.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // After 10 s the last result is returned, false or null, so the caller's assert fails.
        return result;
    }

    // endregion
}
