package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.widget.ExpandableListView
import androidx.appcompat.app.AppCompatActivity
import data.AppContainer

/**
 * Lists the result groups of a search ([AppContainer]), one group per provider
 * ([SearchResultAdapter], with its favourites); the result picked goes back to the map as
 * "searchResult". The title is the searched "term".
 */
class SearchResultsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("term")
        val list = ExpandableListView(this)
        setContentView(list)
        val groups = ArrayList(AppContainer.get(this).searchResults)
        val adapter = SearchResultAdapter(this, layoutInflater, groups, CoordFormatFactory.fromDefaultPreferences(this),
            ModeChecker.isFullVersion(application))
        list.setAdapter(adapter)
        for (g in groups.indices) list.expandGroup(g)
        list.setOnChildClickListener { _, _, g, c, _ ->
            setResult(RESULT_OK, Intent().putExtra("searchResult", adapter.getChild(g, c)))
            finish()
            true
        }
    }
}
