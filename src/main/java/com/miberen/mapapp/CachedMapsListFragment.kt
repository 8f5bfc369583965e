package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import bulkdownload.BulkDownloadRequest
import db.DownloadInfoStore

/**
 * The maps cached for offline use: a row per download (name, zoom levels, tiles); a tap shows
 * its details, the menu the progress of the downloads.
 */
class CachedMapsListFragment : ListFragment() {

    private var items: List<DownloadInfoStore.DownloadInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setEmptyText(getString(R.string.cached_maps_none))
    }

    override fun onResume() {
        super.onResume()
        val ctx = requireContext()
        items = DownloadInfoStore.get(ctx).getDownloadInfos()
        listAdapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, items.map {
            getString(R.string.cached_map_row, it.name ?: "", it.zoomLevels.minOrNull() ?: 0, it.zoomLevels.maxOrNull() ?: 0, it.tilesDone, it.tilesTotal)
        })
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        startActivity(Intent(requireContext(), CachedMapDetailsFragmentActivity::class.java).putExtra("blDlInfoId", items[position].id))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, MENU_PROGRESS, Menu.NONE, R.string.cached_maps_progress)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_PROGRESS) return super.onOptionsItemSelected(item)
        (activity as? BulkDownloadRequest.Listener)?.onBulkDownloadRequested()
        return true
    }

    companion object {
        private const val MENU_PROGRESS = 1
    }
}
