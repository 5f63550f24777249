// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a loaded page of a timeline.
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
