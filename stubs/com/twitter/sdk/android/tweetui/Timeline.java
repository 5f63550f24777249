// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a source of tweets.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {
    /** Loads the items newer than sinceId (null: the newest) and tells the callback on the main thread. */
    void next(Long sinceId, Callback<TimelineResult<T>> callback);
}
