/*
 * Registers a recent-search suggestion provider that saves past queries in a database, under a
 * fixed authority and in query-only mode.
 */
package com.avos.mixbit;

import android.content.SearchRecentSuggestionsProvider;

public class VideoSearchRecentSuggestionProvider extends SearchRecentSuggestionsProvider {

	public final static String AUTHORITY = "com.avos.mixbit.VideoSearchRecentSuggestionProvider";
	public final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

	public VideoSearchRecentSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
