// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a ListView adapter
// that shows a timeline's tweets.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the timeline when built and again on refresh; each row shows the author and the text in the view
 * style given. The stand-in's rows have no tweet actions, so the action callback is only kept.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final Timeline<Tweet> timeline;
    private final int styleResId;
    final Callback<Tweet> actionCallback;
    private List<Tweet> tweets = new ArrayList<>();

    TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline, int styleResId, Callback<Tweet> actionCallback) {
        this.context = context;
        this.timeline = timeline;
        this.styleResId = styleResId;
        this.actionCallback = actionCallback;
        refresh(null);
    }

    /** Loads the newest tweets again; the callback (may be null) is told after the rows changed. */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets = result.data.items;
                notifyDataSetChanged();
                if (callback != null)
                    callback.success(result);
            }

            @Override
            public void failure(TwitterException exception) {
                if (callback != null)
                    callback.failure(exception);
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row is a plain TextView in styleResId, unlike Twitter Kit, which shows a
        // CompactTweetView for each tweet.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context, null, 0, styleResId);
        Tweet tweet = getItem(position);
        row.setText(tweet.user == null ? tweet.text : tweet.user.name + " @" + tweet.user.screenName + "\n" + tweet.text);
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline<Tweet> timeline;
        private int styleResId;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(context, timeline, styleResId, actionCallback);
        }
    }
}
