// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): the timelines' requests.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * A timeline read with one GET of the API (v1.1 paths, JSON answers) on a background thread; it always reads the
 * newest page, whatever sinceId is given.
 */
abstract class ApiTimeline implements Timeline<Tweet> {
    final Gson gson = new Gson();

    /** The request's path and query, e.g. "/1.1/statuses/user_timeline.json?screen_name=x". */
    abstract String path();

    /** The tweets of the answer, newest first. */
    abstract List<Tweet> parse(String json);

    List<Tweet> parseArray(String json) {
        return gson.fromJson(json, new TypeToken<List<Tweet>>() {}.getType());
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void next(Long sinceId, Callback<TimelineResult<Tweet>> callback) {
        String url = Twitter.getApiUrl() + path();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Tweet> tweets = parse(get(url));
                main.post(() -> callback.success(new Result<>(new TimelineResult<>(tweets))));
            } catch (Exception ex) {
                TwitterException error = ex instanceof TwitterException ? (TwitterException) ex
                        : new TwitterException(String.valueOf(ex.getMessage()), ex);
                main.post(() -> callback.failure(error));
            }
        }).start();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // A non-200 answer becomes a plain TwitterException holding only the status code and
            // reason phrase, while Twitter Kit reports API failures as TwitterApiException, which
            // carries the API's error codes.
            if (code != HttpURLConnection.HTTP_OK)
                throw new TwitterException(code + " " + connection.getResponseMessage());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
