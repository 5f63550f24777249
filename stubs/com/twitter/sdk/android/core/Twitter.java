// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): the kit's entry point.
package com.twitter.sdk.android.core;

/**
 * Keeps the configuration and tells where the API is: the system property twitter.api.url, by default the
 * real API's https://api.twitter.com. The stand-in signs no request.
 */
public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    public static String getApiUrl() {
        return System.getProperty("twitter.api.url", "https://api.twitter.com");
    }
}
