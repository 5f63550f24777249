/*
 * Forum server client: each public method turns its arguments into name/value pairs, send posts
 * them as JSON and reads the {"success","message","data"} reply, and call or convert turns data
 * into the requested type. Per-module state lives in ForumModule objects kept in forums, filled
 * from stored settings by loadModule and from config, signIn and signOut answers, while session
 * tokens live apart in sessions and go out with each request. applySettings must precede
 * updateModule, since the address and key stored come from the shared url and key fields.
 * refreshTopic writes the server's counts into the topic held open in forumSession.
 */
package app.core.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumSession;
import com.wellaren.data.Module;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.MessageBox;
import app.core.model.forum.DisplayMode;
import app.core.model.forum.ForumBoard;
import app.core.model.forum.ForumModule;
import app.core.model.forum.ForumStatistics;
import common.app.data.forum.ForumPost;
import core.app.data.forum.ForumMessage;
import core.common.data.forum.Conversation;
import core.common.data.forum.ConversationPage;
import lib.app.forum.model.ForumTopicInfo;
import lib.core.data.forum.ForumUser;
import lib.core.data.forum.ForumUserList;

/**
 * The forum server client. Each Forum module names its server in its settings (JsonData
 * {"Url": ..., "Key": ...}). Every call is a POST of a JSON object to {@code <Url>/api/<operation>}
 * with the key in the X-Api-Key header and the module's signed-in session in X-Session; the server
 * answers {"success": ..., "message": ..., "data": ...}. Pages are 0-based and sent as start/count.
 * Calls block: make them from background threads. Failures come back as a Result with success false.
 */
public class ForumApi {

    /**
     * Outcome of one call: success holds only when the request went through, the status was below
     * 400, the server said true and any typed data parsed; data may still be null on success, and
     * message carries the server's text or an error.
     */
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /** What the server tells about the current session: config and signIn answer with it. */
    private static class Account {
        /**
         * Token the server issues; signIn stores it in sessions and send returns it in the
         * X-Session header.
         */
        String token;
        ForumUser user;
        /**
         * Copied into ForumModule.features, where only values equal to Boolean.TRUE count as
         * offered.
         */
        Map<String, Object> features;
    }

    /**
     * Gson needs these Type tokens because a List's element type is erased at runtime; each
     * anonymous TypeToken subclass keeps it.
     */
    private static final Type BOARDS = new TypeToken<List<ForumBoard>>() {}.getType();
    private static final Type TOPICS = new TypeToken<List<ForumTopicInfo>>() {}.getType();
    private static final Type POSTS = new TypeToken<List<ForumPost>>() {}.getType();
    private static final Type BOXES = new TypeToken<List<MessageBox>>() {}.getType();
    private static final Type MESSAGES = new TypeToken<List<ForumMessage>>() {}.getType();
    private static final Type USERS = new TypeToken<List<ForumUser>>() {}.getType();
    /**
     * A LinkedHashMap keeps the settings in their stored order when updateModule writes them back.
     */
    private static final Type SETTINGS = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();

    private final ApplicationContext appContext;
    /**
     * Dates arrive as JSON numbers and are read as milliseconds since the epoch; a value that is
     * not a number throws inside convert, which then reports the call as failed.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();
    /**
     * Read and written only inside the synchronized getForum; entries are not removed anywhere
     * here, so a ForumModule held by a screen stays the one this class updates.
     */
    private final Map<Long, ForumModule> forums = new HashMap<Long, ForumModule>();
    /**
     * A concurrent map because send reads tokens on background threads while signIn, signOut and
     * loadForum change them.
     */
    private final Map<Long, String> sessions = new ConcurrentHashMap<Long, String>();
    /**
     * Shared by all modules: applySettings sets them and the next updateModule stores them for
     * whichever module it names.
     */
    private String url;
    private String key;

    public ForumApi(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    // region Module settings and state

    /** Reads the module's forum settings into its ForumModule.config. */
    public void loadModule(long moduleId) {
        Module module = appContext.databaseManager.getModule(moduleId);
        // A missing module, or JsonData that Gson reads as null (such as an empty string), leaves
        // config null here, and the module then gets an empty map, so send finds config set and
        // does not load it again.
        Map<String, Object> config = module == null ? null : gson.<Map<String, Object>>fromJson(module.getJsonData(), SETTINGS);
        getForum(moduleId).config = config != null ? config : new LinkedHashMap<String, Object>();
    }

    /** The module's state; never null, and the same object for the module's whole life. */
    public synchronized ForumModule getForum(long moduleId) {
        // Lookup and insert happen under one lock, so two threads asking for a new module get the
        // same object.
        ForumModule forum = forums.get(moduleId);
        if (forum == null) {
            forum = new ForumModule();
            forums.put(moduleId, forum);
        }
        return forum;
    }

    public String getUrl(ForumModule forum) {
        return setting(forum, "Url");
    }

    public String getKey(ForumModule forum) {
        return setting(forum, "Key");
    }

    /** The address and key that the next updateModule stores. */
    public void applySettings(String url, String key) {
        this.url = url;
        this.key = key;
    }

    /** Stores the applied address and key in the module's settings. */
    public void updateModule(long moduleId) {
        ForumModule forum = getForum(moduleId);
        // The existing settings are copied first so keys other than Url and Key survive; the new
        // map then replaces forum.config as a whole.
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        if (forum.config != null) config.putAll(forum.config);
        config.put("Url", url);
        config.put("Key", key);
        forum.config = config;
        // Persists the merged map as the module's JsonData, which loadModule reads back.
        appContext.databaseManager.updateModuleJsonData(moduleId, gson.toJson(config));
    }

    /** Loads the module's settings and what the server offers; a session the server no longer knows is dropped. */
    public Result<Void> loadForum(long moduleId) {
        // Settings are read again first, so the config request goes to the address just stored.
        loadModule(moduleId);
        Result<Account> result = call(moduleId, Account.class, "config");
        if (result.success && result.data != null) {
            ForumModule forum = getForum(moduleId);
            forum.features = result.data.features;
            forum.user = result.data.user;
            // Requests after this one carry no X-Session header until signIn runs again.
            if (forum.user == null) sessions.remove(moduleId);
        }
        // Only success and message go back to the caller; the account's user and features land in
        // the ForumModule.
        return done(result);
    }

    public Result<ForumUser> signIn(long moduleId, String userName, String password) {
        Result<Account> account = call(moduleId, Account.class, "signIn", "user", userName, "password", password);
        Result<ForumUser> result = new Result<ForumUser>();
        // A server success without a user still gives false, with the server's message, and leaves
        // the stored session as it was.
        result.success = account.success && account.data != null && account.data.user != null;
        result.message = account.message;
        if (result.success) {
            ForumModule forum = getForum(moduleId);
            sessions.put(moduleId, account.data.token);
            forum.features = account.data.features;
            // The chained assignment makes the returned data and the module's user the same
            // object.
            forum.user = result.data = account.data.user;
        }
        return result;
    }

    /** Ends the session on the server; the module is signed out here whatever the server says. */
    public Result<Void> signOut(long moduleId) {
        // The signOut request still needs the token, so it is removed from sessions only after the
        // call.
        Result<Void> result = call(moduleId, null, "signOut");
        sessions.remove(moduleId);
        getForum(moduleId).user = null;
        return result;
    }

    // endregion

    // region Forums, topics and posts

    /** The forums under parentId (null: the top level). */
    public Result<List<ForumBoard>> getForums(long moduleId, String parentId) {
        return call(moduleId, BOARDS, "forums", "parentId", parentId);
    }

    /** A page of a forum's topics, sticky ones first. */
    public Result<List<ForumTopicInfo>> getForumTopics(long moduleId, String forumId, int page, int pageSize) {
        // start is the 0-based item offset: page 2 with pageSize 20 sends start 40 and count 20.
        return call(moduleId, TOPICS, "forumTopics", "forumId", forumId, "start", page * pageSize, "count", pageSize);
    }

    /** A page of the topics a list mode shows; userId names the member for Participated, StartedBy and RepliedBy. */
    public Result<List<ForumTopicInfo>> getTopics(long moduleId, DisplayMode mode, String userId, int page, int pageSize) {
        // The mode goes out as the enum constant's name, for example "StartedBy".
        return call(moduleId, TOPICS, "topics", "mode", mode.name(), "userId", userId, "start", page * pageSize, "count", pageSize);
    }

    /** A page of a topic's posts (the opening post is the first). */
    public Result<List<ForumPost>> getPosts(long moduleId, String topicId, int page, int pageSize) {
        // Here data is an object whose "posts" member holds the list; a missing member leaves data
        // null while success stays as the server sent it.
        Result<JsonElement> raw = send(moduleId, "posts", "topicId", topicId, "start", page * pageSize, "count", pageSize);
        return convert(raw, member(raw.data, "posts"), POSTS);
    }

    /** Fetches posts start..end (end excluded) of the topic and brings the open topic's counts and flags up to date. */
    public void refreshTopic(long moduleId, String topicId, int start, int end) {
        // count is at least 1, so start 10 and end 10 still ask for one post and thereby for the
        // topic, while start 10 and end 25 ask for 15.
        Result<JsonElement> raw = send(moduleId, "posts", "topicId", topicId, "start", start, "count", Math.max(1, end - start));
        if (!raw.success) return;
        // A missing "topic" member makes fromJson return null, and the method returns without
        // changes.
        ForumTopicInfo fresh = gson.fromJson(member(raw.data, "topic"), ForumTopicInfo.class);
        ForumTopicInfo topic = appContext.forumSession.currentTopic;
        // Nothing is copied unless the open topic is the one fetched, since the user may have
        // moved to another topic while the request ran.
        if (fresh == null || topic == null || !topicId.equals(topic.topicId)) return;
        // Fields are copied into the existing object so screens holding currentTopic see the new
        // values; fields not listed here keep their old values.
        topic.title = fresh.title;
        topic.postCount = fresh.postCount;
        topic.replyCount = fresh.replyCount;
        topic.isApproved = fresh.isApproved;
        topic.isDeleted = fresh.isDeleted;
        topic.isSticky = fresh.isSticky;
        topic.isClosed = fresh.isClosed;
        topic.isSubscribed = fresh.isSubscribed;
        topic.canApprove = fresh.canApprove;
        topic.canDelete = fresh.canDelete;
        topic.canStick = fresh.canStick;
        topic.canClose = fresh.canClose;
        topic.canMove = fresh.canMove;
    }

    public Result<ForumPost> replyPost(long moduleId, String topicId, String content) {
        return call(moduleId, ForumPost.class, "reply", "topicId", topicId, "content", content);
    }

    public Result<ForumPost> editPost(long moduleId, String postId, String content) {
        return call(moduleId, ForumPost.class, "editPost", "postId", postId, "content", content);
    }

    /** mode 1 approves, 2 unapproves. */
    public Result<Void> approveTopic(long moduleId, String topicId, int mode) {
        return call(moduleId, null, "approveTopic", "topicId", topicId, "mode", mode);
    }

    /** action 1 deletes (mode 1 keeps it for moderators, mode 2 removes it for good), action 2 undeletes. */
    public Result<Void> deleteTopic(long moduleId, String topicId, int mode, int action, String reason) {
        return call(moduleId, null, "deleteTopic", "topicId", topicId, "mode", mode, "action", action, "reason", reason);
    }

    /** mode 1 sticks, 2 unsticks. */
    public Result<Void> stickTopic(long moduleId, String topicId, int mode) {
        return call(moduleId, null, "stickTopic", "topicId", topicId, "mode", mode);
    }

    /** mode 1 closes, 2 reopens. */
    public Result<Void> closeTopic(long moduleId, String topicId, int mode) {
        return call(moduleId, null, "closeTopic", "topicId", topicId, "mode", mode);
    }

    public Result<Void> subscribeTopics(long moduleId, List<String> topicIds) {
        // The ids travel as one JSON array.
        return call(moduleId, null, "subscribe", "topicIds", topicIds);
    }

    public Result<Void> addFavorite(long moduleId, String topicId) {
        // A favourite is a subscription to one topic; removing it uses the separate single-id
        // unsubscribe operation.
        return subscribeTopics(moduleId, Arrays.asList(topicId));
    }

    public Result<Void> removeFavorite(long moduleId, String topicId) {
        return call(moduleId, null, "unsubscribe", "topicId", topicId);
    }

    // endregion

    // region Messages and conversations

    public Result<List<MessageBox>> getMessageBoxes(long moduleId) {
        return call(moduleId, BOXES, "boxes");
    }

    public Result<List<ForumMessage>> getMessages(long moduleId, String boxId, int page, int pageSize) {
        return call(moduleId, MESSAGES, "messages", "boxId", boxId, "start", page * pageSize, "count", pageSize);
    }

    /** One message with its content; an inbox message is marked read. */
    public Result<ForumMessage> getMessage(long moduleId, String boxId, String messageId) {
        return call(moduleId, ForumMessage.class, "message", "boxId", boxId, "messageId", messageId);
    }

    /** Sends a message to the members named (by user name). */
    public Result<Void> sendMessage(long moduleId, List<String> recipients, String title, String content) {
        // The recipients travel as a JSON array of user names.
        return call(moduleId, null, "sendMessage", "recipients", recipients, "title", title, "content", content);
    }

    public Result<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        Result<JsonElement> raw = send(moduleId, "conversations", "start", page * pageSize, "count", pageSize);
        // A null type makes convert copy only success and message, so data is filled in by hand
        // below.
        Result<ConversationPage> result = convert(raw, null, null);
        if (raw.success && raw.data != null) {
            try {
                ConversationPage conversations = new ConversationPage();
                conversations.conversations = new ArrayList<Conversation>();
                // Each item goes through conversation() rather than plain Gson so participants
                // become extras; a missing "conversations" array throws NullPointerException here,
                // which is caught below.
                for (JsonElement item : raw.data.getAsJsonObject().getAsJsonArray("conversations"))
                    conversations.conversations.add(conversation(item));
                result.data = conversations;
            } catch (RuntimeException e) {
                // One malformed item fails the whole page; no partial list is returned.
                result.success = false;
                result.message = e.getMessage();
            }
        }
        return result;
    }

    public Result<List<ForumPost>> getConversationPosts(long moduleId, String conversationId, int page, int pageSize) {
        return call(moduleId, POSTS, "conversationPosts", "conversationId", conversationId, "start", page * pageSize, "count", pageSize);
    }

    public Result<ForumPost> replyConversation(long moduleId, String conversationId, String content) {
        return call(moduleId, ForumPost.class, "replyConversation", "conversationId", conversationId, "content", content);
    }

    /** Starts a conversation with the members named (by user name). */
    public Result<Conversation> newConversation(long moduleId, List<String> participants, String title, String content) {
        Result<JsonElement> raw = send(moduleId, "newConversation", "participants", participants, "title", title, "content", content);
        Result<Conversation> result = convert(raw, null, null);
        if (raw.success && raw.data != null) {
            try {
                // Here data is the conversation object itself, not a wrapper.
                result.data = conversation(raw.data);
            } catch (RuntimeException e) {
                result.success = false;
                result.message = e.getMessage();
            }
        }
        return result;
    }

    // endregion

    // region Members and statistics

    public Result<ForumUserList> fetchMembers(long moduleId, int page, int pageSize) {
        return call(moduleId, ForumUserList.class, "members", "start", page * pageSize, "count", pageSize);
    }

    public Result<ForumUser> getMember(long moduleId, String userId) {
        return call(moduleId, ForumUser.class, "member", "userId", userId);
    }

    public Result<ForumStatistics> getStatistics(long moduleId) {
        return call(moduleId, ForumStatistics.class, "statistics");
    }

    // endregion

    // region Transport

    private String setting(ForumModule forum, String name) {
        // Values are Objects because Gson reads the JSON into a map; toString makes other types
        // usable as text, so a Key stored as the number 123 comes back as "123.0" since Gson reads
        // numbers as Double.
        Object value = forum == null || forum.config == null ? null : forum.config.get(name);
        return value == null ? null : value.toString();
    }

    private static JsonElement member(JsonElement data, String name) {
        // Gives null when data is absent or not an object, which convert treats as no data.
        return data != null && data.isJsonObject() ? data.getAsJsonObject().get(name) : null;
    }

    private <T> Result<T> call(long moduleId, Type type, String operation, Object... params) {
        Result<JsonElement> raw = send(moduleId, operation, params);
        // The whole data element is converted; a null type, as in the Result<Void> calls, keeps
        // only success and message.
        return convert(raw, raw.data, type);
    }

    private <T> Result<T> convert(Result<JsonElement> raw, JsonElement data, Type type) {
        Result<T> result = new Result<T>();
        result.success = raw.success;
        result.message = raw.message;
        // Conversion is skipped for failed calls, a null type, or absent or JSON-null data,
        // leaving data null; a parse error turns the result into a failure carrying Gson's
        // message.
        if (raw.success && type != null && data != null && !data.isJsonNull()) {
            try {
                result.data = gson.fromJson(data, type);
            } catch (RuntimeException e) {
                result.success = false;
                result.message = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Keeps a call's success and message while dropping its typed data.
     */
    private static <T> Result<Void> done(Result<T> from) {
        Result<Void> result = new Result<Void>();
        result.success = from.success;
        result.message = from.message;
        return result;
    }

    /** params are name, value pairs. */
    private Result<JsonElement> send(long moduleId, String operation, Object... params) {
        // The result starts unsuccessful with no message, which each early return below keeps
        // unless it sets one.
        Result<JsonElement> result = new Result<JsonElement>();
        try {
            ForumModule forum = getForum(moduleId);
            // Settings load on first use, so a module that never went through loadModule still
            // finds its address.
            if (forum.config == null) loadModule(moduleId);
            String base = getUrl(forum);
            // With no address no request is made and the call fails with this message.
            if (base == null || base.length() == 0) {
                result.message = "The forum has no address";
                return result;
            }
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            // Pairs are read two at a time: a trailing name without a value is ignored, and a
            // repeated name keeps the later value.
            for (int i = 0; i + 1 < params.length; i += 2) body.put((String) params[i], params[i + 1]);

            // Trailing slashes are trimmed, so a base ending in "/" or "//" gives the same address
            // as one without, followed by /api/ and the operation.
            HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/api/" + operation).openConnection();
            try {
                // 15 seconds to connect and 30 seconds for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String key = getKey(forum);
                // Without a stored key the header is left out.
                if (key != null) connection.setRequestProperty("X-Api-Key", key);
                String session = sessions.get(moduleId);
                if (session != null) connection.setRequestProperty("X-Session", session);
                // Writing and closing the body sends the request; getResponseCode then waits for
                // the answer.
                OutputStream out = connection.getOutputStream();
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                out.close();

                int status = connection.getResponseCode();
                // From status 400 up the body is read from the error stream, so a server's JSON
                // error message still reaches the caller; getErrorStream may return null, which is
                // checked below.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                JsonObject reply = null;
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads until the stream ends, when read returns -1.
                    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    in.close();
                    try {
                        // A body that is not a JSON object is treated the same as no body.
                        reply = gson.fromJson(bytes.toString("UTF-8"), JsonObject.class);
                    } catch (RuntimeException notJson) {
                        reply = null;
                    }
                }
                // Without a usable reply only the status is reported, for example "HTTP 502".
                if (reply == null) {
                    result.message = "HTTP " + status;
                    return result;
                }
                // All three are needed: a status below 400, a "success" member, and that member
                // true; a 200 reply without "success" counts as failed.
                result.success = status < 400 && reply.has("success") && reply.get("success").getAsBoolean();
                // The server's message is kept even on success; a failure without one reports the
                // status, for example "HTTP 200" when the server sent success false and no
                // message.
                if (reply.has("message") && !reply.get("message").isJsonNull()) result.message = reply.get("message").getAsString();
                else if (!result.success) result.message = "HTTP " + status;
                // data may be absent or JSON null; convert checks both.
                result.data = reply.get("data");
            } finally {
                // Runs on the early return for an unusable reply as well.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any exception here, such as a malformed address, a timeout, an I/O error or a
            // non-String parameter name, becomes a failure carrying the exception's message.
            result.success = false;
            result.message = e.getMessage();
        }
        return result;
    }

    /** A conversation as the app shows it: its participants become extras keyed by user name. */
    private Conversation conversation(JsonElement item) {
        // Gson fills the plain fields first; participants are then read a second time from the
        // same element.
        Conversation conversation = gson.fromJson(item, Conversation.class);
        JsonElement people = item.getAsJsonObject().get("participants");
        if (people != null && people.isJsonArray()) {
            conversation.extras = new HashMap<String, Object>();
            // Extras are keyed by user name, so two participants with the same userName leave only
            // the later one.
            for (ForumUser user : gson.<List<ForumUser>>fromJson(people, USERS)) {
                HashMap<String, Object> extra = new HashMap<String, Object>();
                if (user.avatarUrl != null) extra.put("icon_url", user.avatarUrl);
                String name = user.displayName != null ? user.displayName : user.userName;
                // The name is the display name when present and otherwise the user name, and it is
                // stored as UTF-8 bytes rather than as a String.
                if (name != null) extra.put("username", name.getBytes(StandardCharsets.UTF_8));
                conversation.extras.put(user.userName, extra);
            }
        }
        return conversation;
    }

    // endregion
}
