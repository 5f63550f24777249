// Stand-in for Twitter Kit (com.twitter.sdk.android, retired and served by no registry): a request's data.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
