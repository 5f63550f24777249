package com.wellaren.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches that the search box suggests (authority: the package name + ".suggestion.provider").
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        // Must match the authority declared for this provider and the one used when saving
        // searches.
        setupSuggestions("com.wellaren.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
