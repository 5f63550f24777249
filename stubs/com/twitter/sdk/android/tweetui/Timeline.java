// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a source of tweets.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {
    /** Loads the newest items and tells the callback on the main thread. */
    void load(Callback<TimelineResult<T>> callback);
}
