package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import db.DownloadInfoStore

/**
 * A cached map ("blDlInfoId"): name, base layer, zoom levels, tiles on the device and area;
 * it can be downloaded again (missing tiles) or removed from the list.
 */
class CachedMapDetailsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.cached_map_details, container, false)
        val ctx = requireContext()
        val store = DownloadInfoStore.get(ctx)
        val id = requireArguments().getLong("blDlInfoId", -1)
        val info = store.getDownloadInfo(id) ?: return v.also { activity?.finish() }
        val layer = store.getTiledMapLayer(ctx, info)
        v.findViewById<TextView>(R.id.tvCachedMapName).text = info.name
        v.findViewById<TextView>(R.id.tvCachedMapInfo).text = getString(R.string.cached_map_details, layer?.getLabel(ctx) ?: "",
            info.zoomLevels.minOrNull() ?: 0, info.zoomLevels.maxOrNull() ?: 0, info.tilesDone, info.tilesTotal, info.area?.toBboxString() ?: "")
        v.findViewById<View>(R.id.btDownloadAgain).setOnClickListener {
            startActivity(Intent(ctx, BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", id))
        }
        v.findViewById<View>(R.id.btDeleteCachedMap).setOnClickListener {
            store.deleteDownloadInfo(id)
            activity?.finish()
        }
        return v
    }
}
