// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a curated collection.
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class CollectionTimeline extends ApiTimeline {
    private final Long id;

    CollectionTimeline(Long id) {
        this.id = id;
    }

    @Override
    String path() {
        return "/1.1/collections/entries.json?id=custom-" + id;
    }

    /** The answer holds the tweets by id in objects.tweets and their order in response.timeline[].tweet.id. */
    @Override
    List<Tweet> parse(String json) {
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        JsonObject tweets = root.getAsJsonObject("objects").getAsJsonObject("tweets");
        List<Tweet> result = new ArrayList<>();
        for (JsonElement entry : root.getAsJsonObject("response").getAsJsonArray("timeline")) {
            String tweetId = entry.getAsJsonObject().getAsJsonObject("tweet").get("id").getAsString();
            // Twitter Kit fills each tweet's author from objects.users by the author's id; this
            // stub takes only the user object inside the tweet entry, so the name and screen name
            // can come back null.
            result.add(gson.fromJson(tweets.get(tweetId), Tweet.class));
        }
        return result;
    }

    public static class Builder {
        private Long id;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        /**
         * A null id is not checked, so the request path ends in custom-null, while Twitter Kit's
         * builder throws IllegalStateException when no collection id is given.
         */
        public CollectionTimeline build() {
            return new CollectionTimeline(id);
        }
    }
}
