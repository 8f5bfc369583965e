/*
 * Declares an overlay based on AbstractPathOverlay whose drawContent override leaves the canvas
 * unchanged; the projection registry and zoom level are kept as properties.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.listeners.MapOverlay

class TileOverlay(ctx: Context, private val projectionRegistry: ProjectionRegistry, private var zoomLevel: Int) :
    AbstractPathOverlay(ctx) {

    override fun drawContent(c: Canvas, mapView: MapView, drawTarger: MapOverlay.DrawTarget, matrix: Matrix?) {
    }
}
