// Stands in for the Twitter API v1.1 (api.twitter.com) as far as the Twitter Kit stand-in reads it: the user, search,
// list and collection timelines, answered in the API's JSON shapes, newest tweet first. For tests and local runs only.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TwitterServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    /** Every tweet, oldest first. */
    private final List<Map<String, Object>> tweets = new ArrayList<>();
    /** Tweet ids by "owner/slug" of a list and by collection id. */
    private final Map<String, List<Long>> lists = new HashMap<>();
    private final Map<String, List<Long>> collections = new HashMap<>();

    /** Starts the server on a free port of 127.0.0.1. */
    public TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/1.1/", this::handle);
        server.start();
    }

    /** The base URL, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Posts a tweet by the user (who exists from then on) and gives its id. */
    public synchronized long addTweet(String screenName, String name, String text) {
        long id = tweets.size() + 1;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", name);
        user.put("screen_name", screenName);
        // Each tweet carries only id, text and a user with name and screen_name, whereas real
        // tweets have many more fields, such as id_str and created_at.
        Map<String, Object> tweet = new LinkedHashMap<>();
        tweet.put("id", id);
        tweet.put("text", text);
        tweet.put("user", user);
        tweets.add(tweet);
        return id;
    }

    public synchronized void addToList(String ownerScreenName, String slug, long tweetId) {
        lists.computeIfAbsent(ownerScreenName.toLowerCase(Locale.ROOT) + "/" + slug, k -> new ArrayList<>()).add(tweetId);
    }

    public synchronized void addToCollection(long collectionId, long tweetId) {
        collections.computeIfAbsent("custom-" + collectionId, k -> new ArrayList<>()).add(tweetId);
    }

    /**
     * Any method and headers are accepted, so no OAuth signature is needed here, unlike the real
     * API, which rejects unauthenticated calls with 401.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = FeedServer.query(exchange.getRequestURI().getRawQuery());
        Object answer = null;
        if (path.equals("/1.1/statuses/user_timeline.json")) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> tweet : tweets) {
                if (String.valueOf(((Map<?, ?>) tweet.get("user")).get("screen_name")).equalsIgnoreCase(query.get("screen_name")))
                    found.add(tweet);
            }
            answer = found.isEmpty() ? null : newestFirst(found, query.get("count"));
        } else if (path.equals("/1.1/search/tweets.json")) {
            // A tweet matches when q appears anywhere in its text as a substring, ignoring case,
            // whereas the real search parses query words and operators.
            String needle = String.valueOf(query.get("q")).toLowerCase(Locale.ROOT);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> tweet : tweets) {
                if (tweet.get("text").toString().toLowerCase(Locale.ROOT).contains(needle))
                    found.add(tweet);
            }
            // A missing count gives 20 here, while the real search defaults to 15.
            answer = Collections.singletonMap("statuses", newestFirst(found, query.get("count")));
        } else if (path.equals("/1.1/lists/statuses.json")) {
            List<Long> ids = lists.get(String.valueOf(query.get("owner_screen_name")).toLowerCase(Locale.ROOT) + "/" + query.get("slug"));
            answer = ids == null ? null : newestFirst(byIds(ids), query.get("count"));
        } else if (path.equals("/1.1/collections/entries.json")) {
            List<Long> ids = collections.get(query.get("id"));
            answer = ids == null ? null : collection(byIds(ids));
        }
        if (answer == null) {
            send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        } else {
            send(exchange, 200, gson.toJson(answer));
        }
    }

    private List<Map<String, Object>> byIds(List<Long> ids) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (long id : ids)
            found.add(tweets.get((int) id - 1));
        return found;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> found, String count) {
        List<Map<String, Object>> result = new ArrayList<>(found);
        Collections.reverse(result);
        // Count has no upper bound here, unlike the real API, which caps user timelines at 200.
        int max = count == null ? 20 : Integer.parseInt(count);
        return result.size() > max ? result.subList(0, max) : result;
    }

    /** {"objects": {"tweets": {id: tweet}}, "response": {"timeline": [{"tweet": {"id": id}}]}}, in the collection's order. */
    private static Map<String, Object> collection(List<Map<String, Object>> found) {
        Map<String, Object> byId = new LinkedHashMap<>();
        List<Object> timeline = new ArrayList<>();
        for (Map<String, Object> tweet : found) {
            String id = tweet.get("id").toString();
            byId.put(id, tweet);
            timeline.add(Collections.singletonMap("tweet", Collections.singletonMap("id", id)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("objects", Collections.singletonMap("tweets", byId));
        answer.put("response", Collections.singletonMap("timeline", timeline));
        return answer;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
