// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a user's tweets.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public class UserTimeline extends ApiTimeline {
    private final String screenName;
    private final Integer maxItemsPerRequest;

    UserTimeline(String screenName, Integer maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String path() {
        // No exclude_replies parameter is sent, so the API's default keeps replies, while Twitter
        // Kit's builder leaves replies out unless includeReplies(true) is set.
        return "/1.1/statuses/user_timeline.json?screen_name=" + encode(screenName) + "&count=" + maxItemsPerRequest;
    }

    @Override
    List<Tweet> parse(String json) {
        return parseArray(json);
    }

    public static class Builder {
        private String screenName;
        private Integer maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
