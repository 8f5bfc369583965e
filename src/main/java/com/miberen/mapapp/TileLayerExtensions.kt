/*
 * Adds two MapView extensions that unpack their arguments: a GeoPoint into latitude and longitude
 * for init, and an MgrsPoint into x and y for projectPoint.
 */
package com.miberen.mapapp

import geo.GeoPoint
import geo.MgrsPoint
import geo.ScreenPoint

import android.content.Context

import java.io.File

/**
 * Shorthand method.
 */
fun MapView.startCaching(ctx: Context, cacheRoot: File, tileLayer: TiledMapLayer?, callback: TileMapViewCallback,
						 startPoint: GeoPoint, startZoom: Int) {
	init(ctx, cacheRoot, tileLayer, callback, startPoint.latitude, startPoint.longitude, startZoom)
}

/**
 * Shorthand method.
 */
fun MapView.resolveTile(pd: MgrsPoint, reuse: ScreenPoint, useMapUnits: Boolean): ScreenPoint? {
	return projectPoint(pd.x, pd.y, reuse, useMapUnits)
}
