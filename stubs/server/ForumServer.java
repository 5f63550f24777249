// Stand-in for the forum server that a Forum module's "Url" names (the remote forum the app's
// app.core.helper.ForumApi talks to). It speaks the same plain JSON over HTTP: POST <url>/api/<operation>
// with a JSON object, the forum's key in X-Api-Key and a signed-in session in X-Session; it answers
// {"success", "message", "data"}. Forums, topics, posts, members, private messages and conversations
// are held in memory. Tests seed it through the add* methods and start it on a free port at 127.0.0.1.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class ForumServer {
    private static final long ONLINE_MILLIS = 15 * 60 * 1000L;
    private static final long ACTIVE_MILLIS = 30 * 24 * 60 * 60 * 1000L;

    /** The "AutoSubscribe" feature: the app subscribes members to the topics they open. */
    public boolean autoSubscribe;
    /** The "Subscription" feature: members may subscribe to topics. */
    public boolean subscriptions = true;

    private final String key;
    private final Gson gson = new Gson();
    private HttpServer http;
    private int nextId = 1;
    private long lastTime;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Post> posts = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> guests = new HashMap<>();

    static class User {
        String id, name, password, displayName, avatarUrl, summary;
        boolean moderator;
        final Set<String> subscribed = new HashSet<>();
        /** Posts read per topic id. */
        final Map<String, Integer> read = new HashMap<>();
    }

    static class Forum {
        String id, parentId, name, description;
    }

    static class Topic {
        String id, forumId, title;
        boolean approved = true, deleted, sticky, closed;
        final List<Post> posts = new ArrayList<>();

        long lastDate() {
            return posts.get(posts.size() - 1).date;
        }
    }

    static class Post {
        String id, content;
        User author;
        long date;
    }

    static class Message {
        String id, title, content;
        User from;
        List<User> to;
        long date;
        final Set<String> readBy = new HashSet<>();
    }

    static class Conversation {
        String id, title;
        boolean locked;
        final List<User> participants = new ArrayList<>();
        final List<Post> posts = new ArrayList<>();
    }

    static class Session {
        User user;
        long lastSeen;
    }

    /** A request the forum's rules refuse; its message goes back to the client. */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    public ForumServer() {
        this("forum-key");
    }

    public ForumServer(String key) {
        this.key = key;
    }

    // region Seeding and control

    public String key() {
        return key;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized String addUser(String name, String password, boolean moderator) {
        User user = new User();
        user.id = newId();
        user.name = user.displayName = name;
        user.password = password;
        user.moderator = moderator;
        users.put(user.id, user);
        return user.id;
    }

    public synchronized String addForum(String parentId, String name) {
        Forum forum = new Forum();
        forum.id = newId();
        forum.parentId = parentId;
        forum.name = name;
        forums.put(forum.id, forum);
        return forum.id;
    }

    public synchronized String addTopic(String forumId, String userId, String title, String content) {
        return createTopic(forumId, users.get(userId), title, content).id;
    }

    public synchronized String addPost(String topicId, String userId, String content) {
        return addPost(topics.get(topicId), users.get(userId), content).id;
    }

    public synchronized String addMessage(String fromUserId, String toUserId, String title, String content) {
        return createMessage(users.get(fromUserId), List.of(users.get(toUserId)), title, content).id;
    }

    public synchronized String addConversation(String fromUserId, String title, String content, String... otherUserIds) {
        List<User> others = new ArrayList<>();
        for (String id : otherUserIds) others.add(users.get(id));
        return createConversation(users.get(fromUserId), others, title, content).id;
    }

    // endregion

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String operation = exchange.getRequestURI().getPath().substring("/api/".length());
            if (!key.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                status = 403;
                throw new Refused("Invalid API key");
            }
            synchronized (this) {
                Object data = dispatch(operation, body != null ? body : new JsonObject(),
                        exchange.getRequestHeaders().getFirst("X-Session"), exchange.getRemoteAddress().getAddress().getHostAddress());
                if (data != null) reply.put("data", data);
            }
            reply.put("success", true);
        } catch (Refused e) {
            if (e.getMessage().startsWith("Unknown operation")) status = 404;
            reply.put("success", false);
            reply.put("message", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply.put("success", false);
            reply.put("message", "Bad request: " + e);
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(String operation, JsonObject body, String token, String address) {
        if (operation.equals("signIn")) return signIn(body);
        Session session = token == null ? null : sessions.get(token);
        User me = null;
        if (session != null) {
            session.lastSeen = now();
            me = session.user;
        } else {
            guests.put(address, now());
        }
        switch (operation) {
            case "config": return account(null, me);
            case "signOut": sessions.remove(token); return null;
            case "forums": return forums(text(body, "parentId"));
            case "forumTopics": return forumTopics(body, me);
            case "topics": return topicList(body, me);
            case "posts": return posts(body, me);
            case "reply": return reply(body, me);
            case "editPost": return editPost(body, me);
            case "approveTopic": return moderate(body, me, "approve");
            case "stickTopic": return moderate(body, me, "stick");
            case "closeTopic": return moderate(body, me, "close");
            case "deleteTopic": return moderate(body, me, "delete");
            case "subscribe": return subscribe(body, me);
            case "unsubscribe": signedIn(me).subscribed.remove(text(body, "topicId")); return null;
            case "boxes": return boxes(me);
            case "messages": return messages(body, me);
            case "message": return message(body, me);
            case "sendMessage": return sendMessage(body, me);
            case "conversations": return conversations(body, me);
            case "conversationPosts": return conversationPosts(body, me);
            case "replyConversation": return replyConversation(body, me);
            case "newConversation": return newConversation(body, me);
            case "members": return Map.of("users", page(new ArrayList<>(users.values()), body).stream().map(this::userJson).toList());
            case "member": return userJson(user(text(body, "userId")));
            case "statistics": return statistics();
            default: throw new Refused("Unknown operation " + operation);
        }
    }

    // endregion

    // region Members and sessions

    private Object signIn(JsonObject body) {
        String name = text(body, "user");
        User user = users.values().stream().filter(u -> u.name.equalsIgnoreCase(name == null ? "" : name)).findFirst().orElse(null);
        if (user == null || !user.password.equals(text(body, "password"))) throw new Refused("Wrong user name or password");
        Session session = new Session();
        session.user = user;
        session.lastSeen = now();
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        return account(token, user);
    }

    private Map<String, Object> account(String token, User me) {
        Map<String, Object> features = new LinkedHashMap<>();
        features.put("Timeline", true);
        features.put("Participated", true);
        features.put("Unread", true);
        features.put("Subscription", subscriptions);
        features.put("AutoSubscribe", autoSubscribe);
        features.put("CanModerate", me != null && me.moderator);
        Map<String, Object> account = new LinkedHashMap<>();
        if (token != null) account.put("token", token);
        if (me != null) account.put("user", userJson(me));
        account.put("features", features);
        return account;
    }

    private User signedIn(User me) {
        if (me == null) throw new Refused("Please sign in first");
        return me;
    }

    private User user(String id) {
        User user = id == null ? null : users.get(id);
        if (user == null) throw new Refused("Unknown member");
        return user;
    }

    private List<User> usersNamed(JsonObject body, String field) {
        List<User> found = new ArrayList<>();
        JsonArray names = body.getAsJsonArray(field);
        if (names == null || names.size() == 0) throw new Refused("Name at least one member");
        for (JsonElement name : names) {
            User user = users.values().stream().filter(u -> u.name.equalsIgnoreCase(name.getAsString())).findFirst().orElse(null);
            if (user == null) throw new Refused("Unknown member: " + name.getAsString());
            found.add(user);
        }
        return found;
    }

    private Map<String, Object> userJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", user.id);
        json.put("userName", user.name);
        json.put("displayName", user.displayName);
        json.put("avatarUrl", user.avatarUrl);
        json.put("summary", user.summary);
        return json;
    }

    private Map<String, Object> statistics() {
        long now = now();
        Set<String> active = new HashSet<>();
        int threads = 0, postCount = 0;
        for (Topic topic : topics.values()) {
            if (topic.deleted) continue;
            threads++;
            postCount += topic.posts.size();
            for (Post post : topic.posts) if (now - post.date < ACTIVE_MILLIS) active.add(post.author.id);
        }
        Set<String> online = new HashSet<>();
        for (Session session : sessions.values()) if (now - session.lastSeen < ONLINE_MILLIS) online.add(session.user.id);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("totalThreads", threads);
        json.put("totalPosts", postCount);
        json.put("totalMembers", users.size());
        json.put("activeMembers", active.size());
        json.put("totalOnline", online.size());
        json.put("guestOnline", guests.values().stream().filter(seen -> now - seen < ONLINE_MILLIS).count());
        return json;
    }

    // endregion

    // region Forums, topics and posts

    private List<Map<String, Object>> forums(String parentId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Forum forum : forums.values()) {
            if (parentId == null ? forum.parentId != null : !parentId.equals(forum.parentId)) continue;
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("forumId", forum.id);
            json.put("parentId", forum.parentId);
            json.put("name", forum.name);
            json.put("description", forum.description);
            json.put("topicCount", topics.values().stream().filter(t -> t.forumId.equals(forum.id) && !t.deleted && t.approved).count());
            list.add(json);
        }
        return list;
    }

    private Object forumTopics(JsonObject body, User me) {
        String forumId = text(body, "forumId");
        if (!forums.containsKey(forumId)) throw new Refused("Unknown forum");
        Comparator<Topic> order = Comparator.comparing((Topic t) -> !t.sticky).thenComparing(t -> -t.lastDate());
        return topicPage(t -> t.forumId.equals(forumId), order, body, me);
    }

    private Object topicList(JsonObject body, User me) {
        String mode = text(body, "mode");
        String userId = text(body, "userId") != null ? text(body, "userId") : me != null ? me.id : null;
        Predicate<Topic> filter;
        switch (mode == null ? "" : mode) {
            case "Timeline": filter = t -> true; break;
            case "Subscribed": filter = t -> signedIn(me).subscribed.contains(t.id); break;
            case "Unread": filter = t -> t.posts.size() > signedIn(me).read.getOrDefault(t.id, 0); break;
            case "Participated": filter = t -> t.posts.stream().anyMatch(p -> p.author.id.equals(userId)); break;
            case "StartedBy": filter = t -> t.posts.get(0).author.id.equals(userId); break;
            case "RepliedBy": filter = t -> t.posts.stream().skip(1).anyMatch(p -> p.author.id.equals(userId)); break;
            default: throw new Refused("Unknown list " + mode);
        }
        if (mode.equals("Subscribed") || mode.equals("Unread")) signedIn(me);
        return topicPage(filter, Comparator.comparing((Topic t) -> -t.lastDate()), body, me);
    }

    private Object topicPage(Predicate<Topic> filter, Comparator<Topic> order, JsonObject body, User me) {
        List<Topic> list = topics.values().stream().filter(t -> visible(t, me)).filter(filter).sorted(order).toList();
        return page(list, body).stream().map(t -> topicJson(t, me)).toList();
    }

    private boolean visible(Topic topic, User me) {
        return (topic.approved && !topic.deleted) || (me != null && me.moderator);
    }

    private Topic topic(String id, User me) {
        Topic topic = id == null ? null : topics.get(id);
        if (topic == null || !visible(topic, me)) throw new Refused("Unknown topic");
        return topic;
    }

    private Map<String, Object> topicJson(Topic topic, User me) {
        boolean moderator = me != null && me.moderator;
        boolean subscribed = me != null && me.subscribed.contains(topic.id);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("topicId", topic.id);
        json.put("forumId", topic.forumId);
        json.put("title", topic.title);
        json.put("authorName", topic.posts.get(0).author.displayName);
        json.put("postCount", topic.posts.size());
        json.put("replyCount", topic.posts.size() - 1);
        json.put("isApproved", topic.approved);
        json.put("isDeleted", topic.deleted);
        json.put("isSticky", topic.sticky);
        json.put("isClosed", topic.closed);
        json.put("isSubscribed", subscribed);
        json.put("canApprove", moderator);
        json.put("canDelete", moderator);
        json.put("canStick", moderator);
        json.put("canClose", moderator);
        json.put("canMove", false);
        json.put("autoSubscribe", me != null && !subscribed);
        return json;
    }

    private Object posts(JsonObject body, User me) {
        Topic topic = topic(text(body, "topicId"), me);
        int start = number(body, "start");
        List<Post> page = page(topic.posts, body);
        if (me != null) me.read.merge(topic.id, Math.min(start, topic.posts.size()) + page.size(), Math::max);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("topic", topicJson(topic, me));
        json.put("posts", page.stream().map(p -> postJson(p, me)).toList());
        return json;
    }

    private Object reply(JsonObject body, User me) {
        signedIn(me);
        Topic topic = topic(text(body, "topicId"), me);
        if (topic.closed && !me.moderator) throw new Refused("This topic is closed");
        return postJson(addPost(topic, me, content(body)), me);
    }

    private Object editPost(JsonObject body, User me) {
        signedIn(me);
        Post post = posts.get(text(body, "postId"));
        if (post == null) throw new Refused("Unknown post");
        if (post.author != me && !me.moderator) throw new Refused("You may only edit your own posts");
        post.content = content(body);
        return postJson(post, me);
    }

    private Object moderate(JsonObject body, User me, String action) {
        if (!signedIn(me).moderator) throw new Refused("Only moderators may do that");
        Topic topic = topic(text(body, "topicId"), me);
        boolean on = number(body, "mode") == 1;
        switch (action) {
            case "approve": topic.approved = on; break;
            case "stick": topic.sticky = on; break;
            case "close": topic.closed = on; break;
            default:
                boolean delete = number(body, "action") == 1;
                if (delete && !on) {
                    topics.remove(topic.id);
                    topic.posts.forEach(p -> posts.remove(p.id));
                } else {
                    topic.deleted = delete;
                }
        }
        return null;
    }

    private Object subscribe(JsonObject body, User me) {
        signedIn(me);
        if (!subscriptions) throw new Refused("Subscriptions are turned off");
        for (JsonElement id : body.getAsJsonArray("topicIds")) me.subscribed.add(topic(id.getAsString(), me).id);
        return null;
    }

    private Topic createTopic(String forumId, User author, String title, String content) {
        if (!forums.containsKey(forumId)) throw new Refused("Unknown forum");
        Topic topic = new Topic();
        topic.id = newId();
        topic.forumId = forumId;
        topic.title = title;
        topics.put(topic.id, topic);
        addPost(topic, author, content);
        return topic;
    }

    private Post addPost(Topic topic, User author, String content) {
        Post post = newPost(author, content);
        topic.posts.add(post);
        posts.put(post.id, post);
        return post;
    }

    private Post newPost(User author, String content) {
        Post post = new Post();
        post.id = newId();
        post.author = author;
        post.content = content;
        post.date = now();
        return post;
    }

    private Map<String, Object> postJson(Post post, User me) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("postId", post.id);
        json.put("authorName", post.author.displayName);
        json.put("avatarUrl", post.author.avatarUrl);
        json.put("content", post.content);
        json.put("date", post.date);
        json.put("canEdit", me != null && (me == post.author || me.moderator));
        return json;
    }

    // endregion

    // region Messages and conversations

    private Object boxes(User me) {
        signedIn(me);
        return List.of(Map.of("id", "INBOX", "title", "Inbox"), Map.of("id", "SENT", "title", "Sent"));
    }

    private List<Message> box(String boxId, User me) {
        signedIn(me);
        Predicate<Message> filter;
        if ("INBOX".equalsIgnoreCase(boxId)) filter = m -> m.to.contains(me);
        else if ("SENT".equalsIgnoreCase(boxId)) filter = m -> m.from == me;
        else throw new Refused("Unknown message box");
        return messages.stream().filter(filter).sorted(Comparator.comparing((Message m) -> -m.date)).toList();
    }

    private Object messages(JsonObject body, User me) {
        String boxId = text(body, "boxId");
        return page(box(boxId, me), body).stream().map(m -> messageJson(m, boxId, me)).toList();
    }

    private Object message(JsonObject body, User me) {
        String boxId = text(body, "boxId");
        String id = text(body, "messageId");
        Message message = box(boxId, me).stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow(() -> new Refused("Unknown message"));
        Map<String, Object> json = messageJson(message, boxId, me);
        if ("INBOX".equalsIgnoreCase(boxId)) message.readBy.add(me.id);
        return json;
    }

    private Object sendMessage(JsonObject body, User me) {
        signedIn(me);
        createMessage(me, usersNamed(body, "recipients"), text(body, "title"), content(body));
        return null;
    }

    private Message createMessage(User from, List<User> to, String title, String content) {
        Message message = new Message();
        message.id = newId();
        message.from = from;
        message.to = to;
        message.title = title;
        message.content = content;
        message.date = now();
        messages.add(message);
        return message;
    }

    private Map<String, Object> messageJson(Message message, String boxId, User me) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", message.id);
        json.put("title", message.title);
        json.put("senderName", message.from.displayName);
        json.put("avatarUrl", message.from.avatarUrl);
        json.put("content", message.content);
        json.put("date", message.date);
        json.put("recipients", message.to.stream().map(u -> Map.of("name", u.displayName)).toList());
        if ("INBOX".equalsIgnoreCase(boxId) && !message.readBy.contains(me.id)) json.put("status", "Unread");
        return json;
    }

    private Conversation conversation(JsonObject body, User me) {
        Conversation conversation = conversations.get(text(body, "conversationId"));
        if (conversation == null || !conversation.participants.contains(signedIn(me))) throw new Refused("Unknown conversation");
        return conversation;
    }

    private Object conversations(JsonObject body, User me) {
        signedIn(me);
        List<Conversation> list = conversations.values().stream().filter(c -> c.participants.contains(me))
                .sorted(Comparator.comparing((Conversation c) -> -c.posts.get(c.posts.size() - 1).date)).toList();
        return Map.of("conversations", page(list, body).stream().map(c -> conversationJson(c, me)).toList());
    }

    private Object conversationPosts(JsonObject body, User me) {
        return page(conversation(body, me).posts, body).stream().map(p -> postJson(p, me)).toList();
    }

    private Object replyConversation(JsonObject body, User me) {
        Conversation conversation = conversation(body, me);
        if (conversation.locked) throw new Refused("This conversation is locked");
        Post post = newPost(me, content(body));
        conversation.posts.add(post);
        return postJson(post, me);
    }

    private Object newConversation(JsonObject body, User me) {
        signedIn(me);
        return conversationJson(createConversation(me, usersNamed(body, "participants"), text(body, "title"), content(body)), me);
    }

    private Conversation createConversation(User from, List<User> others, String title, String content) {
        Conversation conversation = new Conversation();
        conversation.id = newId();
        conversation.title = title;
        conversation.participants.add(from);
        for (User user : others) if (!conversation.participants.contains(user)) conversation.participants.add(user);
        conversation.posts.add(newPost(from, content));
        conversations.put(conversation.id, conversation);
        return conversation;
    }

    private Map<String, Object> conversationJson(Conversation conversation, User me) {
        Post last = conversation.posts.get(conversation.posts.size() - 1);
        User other = conversation.participants.stream().filter(u -> u != me).findFirst().orElse(me);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("conversationId", conversation.id);
        json.put("title", conversation.title);
        json.put("username", other.name);
        json.put("message", last.content);
        json.put("date", last.date);
        json.put("replyCount", conversation.posts.size() - 1);
        json.put("locked", conversation.locked);
        json.put("participants", conversation.participants.stream().map(this::userJson).toList());
        return json;
    }

    // endregion

    // region Helpers

    private String newId() {
        return String.valueOf(nextId++);
    }

    /** The clock, always moving on, so that items made in the same millisecond keep their order. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int number(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String content(JsonObject body) {
        String content = text(body, "content");
        if (content == null || content.trim().isEmpty()) throw new Refused("The message is empty");
        return content;
    }

    /** The items start .. start+count of a list, as the client asks. */
    private static <T> List<T> page(List<T> list, JsonObject body) {
        int from = Math.min(Math.max(number(body, "start"), 0), list.size());
        int to = Math.min(from + Math.max(number(body, "count"), 0), list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    // endregion
}
