// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): the tweets a search finds.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public class SearchTimeline extends ApiTimeline {
    private final String query;

    SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    String path() {
        // Unlike Twitter Kit, this adds no -filter:retweets to the query.
        return "/1.1/search/tweets.json?q=" + encode(query);
    }

    /** The answer is {"statuses": [tweets]}. */
    @Override
    List<Tweet> parse(String json) {
        return gson.fromJson(json, Answer.class).statuses;
    }

    private static class Answer {
        List<Tweet> statuses;
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
