// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): the tweets of a list.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

public class TwitterListTimeline extends ApiTimeline {
    private final String slug;
    private final String ownerScreenName;

    TwitterListTimeline(String slug, String ownerScreenName) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
    }

    @Override
    String path() {
        return "/1.1/lists/statuses.json?slug=" + encode(slug) + "&owner_screen_name=" + encode(ownerScreenName);
    }

    @Override
    List<Tweet> parse(String json) {
        return parseArray(json);
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        /**
         * Nothing is checked here, while Twitter Kit's builder throws IllegalStateException unless
         * it gets either a list id or both a slug and an owner.
         */
        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}
