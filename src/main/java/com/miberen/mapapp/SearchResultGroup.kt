package com.miberen.mapapp

import android.content.Context
import search.SearchResult

/**
 * The results one search provider found, shown as one group of the results list.
 */
class SearchResultGroup(val items: List<SearchResult>) {

    /**
     * The group's title: the provider name its results carry.
     */
    fun getLabel(ctx: Context): String = items.firstOrNull()?.providerName ?: ""
}
