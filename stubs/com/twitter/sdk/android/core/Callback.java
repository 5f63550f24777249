// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): the answer of a request.
package com.twitter.sdk.android.core;

/** Told, on the main thread, how a request ended. */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
