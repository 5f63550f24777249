// Stand-in for Twitter Kit's tweet-ui R (com.twitter.sdk.android, retired and served by no registry): the two tweet
// view styles, which the app defines in res/values/twitter.xml.
package com.twitter.sdk.android.tweetui;

public final class R {
    public static final class style {
        public static final int tw__TweetDarkStyle = com.wellaren.R.style.tw__TweetDarkStyle;
        public static final int tw__TweetLightStyle = com.wellaren.R.style.tw__TweetLightStyle;
    }
}
