// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a tweet of the API's JSON.
package com.twitter.sdk.android.core.models;

public class Tweet {
    public long id;
    public String text;
    public User user;
}
