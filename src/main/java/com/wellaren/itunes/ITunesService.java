/*
 * Retrofit interface for the iTunes search endpoint; a call yields the parsed search response.
 */
package com.wellaren.itunes;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** iTunes Search API (GET /search?media=...&term=...). */
public interface ITunesService {
    @GET("search")
    Call<ITunesSearchResponse> search(@Query("media") String media, @Query("term") String term);
}
