package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.core.helper.ForumApi;
import common.app.data.forum.ForumPost;
import lib.core.data.forum.ForumUser;
import server.ForumServer;

/** The forum client against the stand-in forum server, through a Forum module's settings. */
@RunWith(RobolectricTestRunner.class)
public class ForumApiTest {
    private ForumServer server;
    private ApplicationContext app;
    private long moduleId;
    private String topicId;

    @Before
    public void setUp() throws Exception {
        // This key must match "Key" in the module's settings below.
        server = new ForumServer("key-1");
        server.start();
        server.addUser("ann", "secret", false);
        String bob = server.addUser("bob", "hunter2", false);
        // The topic's first post is "post 0"; six more make seven posts, "post 0" to "post 6".
        topicId = server.addTopic(server.addForum(null, "General"), bob, "Welcome", "post 0");
        for (int i = 1; i < 7; i++) server.addPost(topicId, bob, "post " + i);

        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Module module = new Module();
        module.setType("Forum");
        module.setName("Forum");
        // The module's settings point the client at this server's url and key.
        module.setJsonData("{\"Url\":\"" + server.url() + "\",\"Key\":\"key-1\"}");
        app.databaseManager.insertModule(module);
        moduleId = module.getModuleId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInReadsAPageOfPostsAndReplies() {
        ForumApi api = app.forumApi;
        // The forum is loaded before it is read; nobody is signed in yet.
        assertTrue(api.loadForum(moduleId).success);
        assertFalse(api.getForum(moduleId).isSignedIn());

        ForumApi.Result<ForumUser> signIn = api.signIn(moduleId, "ann", "secret");
        assertTrue(signIn.message, signIn.success);
        assertEquals("ann", api.getForum(moduleId).user.userName);

        // seven posts in pages of three: page 1 holds posts 3 to 5
        assertEquals(List.of("post 3", "post 4", "post 5"), contents(api.getPosts(moduleId, topicId, 1, 3)));

        ForumApi.Result<ForumPost> reply = api.replyPost(moduleId, topicId, "Hello from ann");
        assertTrue(reply.message, reply.success);
        // Page 2 in threes starts at the seventh post: "post 6", then the reply as the eighth.
        ForumApi.Result<List<ForumPost>> last = api.getPosts(moduleId, topicId, 2, 3);
        assertEquals(List.of("post 6", "Hello from ann"), contents(last));
        assertEquals("ann", last.data.get(1).authorName);
    }

    @Test
    public void wrongPasswordDoesNotSignIn() {
        ForumApi.Result<ForumUser> signIn = app.forumApi.signIn(moduleId, "ann", "wrong");
        assertFalse(signIn.success);
        assertEquals("Wrong user name or password", signIn.message);
        assertFalse(app.forumApi.getForum(moduleId).isSignedIn());
        // Replying fails too while nobody is signed in.
        assertFalse(app.forumApi.replyPost(moduleId, topicId, "Hello").success);
    }

    private static List<String> contents(ForumApi.Result<List<ForumPost>> page) {
        assertTrue(page.message, page.success);
        return page.data.stream().map(post -> post.content).toList();
    }
}
