package com.wellaren.feedly;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Feedly cloud API: the feed search (GET /v3/search/feeds?query=...&count=...). */
public interface FeedlyService {
    /**
     * Both arguments go out as query parameters; count is sent as text.
     */
    @GET("v3/search/feeds")
    Call<FeedlySearchResponse> search(@Query("query") String query, @Query("count") String count);
}
