/*
 * Serves recent search queries as suggestions, storing query text only; AUTHORITY must match the
 * provider's manifest declaration.
 */
package com.belsanor.newsfeed.rss.search;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.belsanor.newsfeed.rss.SuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
