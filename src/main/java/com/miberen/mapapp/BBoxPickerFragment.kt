package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.routedb.LayerManager
import geo.BoundingBox

/**
 * Lets the user choose an area on a map of the first base layer: the area shown when OK is
 * pressed goes back as fragment result "reqKey" with the box under "bbox".
 */
class BBoxPickerFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val layers = LayerManager.getInstance(ctx)
        val layer = layers.getLayerInfos(true).firstOrNull()?.let { layers.createLayer(ctx, it) }
        val map = ScreenTileMapView2(ctx)
        val center = BoundsPresets.normalBounds.center()
        map.init(ctx, ModeChecker.getCacheDirectory(ctx).parentFile!!, layer, TileMapPreviewFragment.NO_CALLBACK,
            center.latitude, center.longitude, TileMapActivity.DEFAULT_ZOOM)
        layer?.requestTiles(ctx, object : TiledMapLayer.ErrorListener {
            override fun onLayerReady(layer: TiledMapLayer?, msg: String?) = map.postInvalidate()
            override fun onLoadFailedWithCode(layer: TiledMapLayer?, errorCode: TiledMapLayer.ErrorListener.ErrorCode?, msg: String?) = map.postInvalidate()
        })
        return AlertDialog.Builder(ctx).setView(map)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val bbox = map.getVisibleBoundingBox(BoundingBox())
                parentFragmentManager.setFragmentResult(requireArguments().getString("reqKey")!!, bundleOf("bbox" to bbox))
            }
            .setNegativeButton(android.R.string.cancel, null).create()
    }
}
