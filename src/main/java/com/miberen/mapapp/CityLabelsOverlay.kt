/*
 * Draws city names from a local SQLite table over the map. Each drawContent call first checks
 * whether the view moved enough to reload, and if so starts a background thread. That thread
 * queries up to 50 cities inside the visible box and swaps them into the shared list. The list is
 * locked on its own monitor, so the worker's writes and the draw loop's reads never interleave.
 * Each label is projected to screen coordinates and drawn with the two paints built in init, along
 * with a city count near the bottom left.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import res.DimenRes
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint
import app.listeners.MapOverlay
import R.AppLog
import kotlin.math.abs

/**
 * Overlay that shows city labels on the map.
 *
 */
class CityLabelsOverlay(ctx: Context) : MapOverlay() {
    /**
     * Reused scratch point, touched only from drawing, so each label needs no new allocation.
     */
    private val tmpPoint = ScreenPoint()

    private val db: SQLiteDatabase

    /**
     * Shared between the worker thread and drawContent; every access is inside
     * synchronized(cities).
     */
    private val cities = ArrayList<CityLabel>()
    private var worker: Thread? = null
    /**
     * Starting at -1 makes the first draw differ from any non-negative zoom level, so a query runs
     * at once.
     */
    private var lastZoom = -1

    private var lastLat = 0.0
    private var lastLon = 0.0

    private val labelPaint: Paint
    private val outlinePaint: Paint

    private fun drawCityLabel(canvas: Canvas, mapView: MapView, cl: CityLabel) {
        mapView.projectPoint(cl.lat, cl.lon, tmpPoint, true)
        // The stroke is drawn first and the fill over it, so each label gets a light outline.
        canvas.drawText(cl.label, tmpPoint.x, tmpPoint.y, outlinePaint)
        canvas.drawText(cl.label, tmpPoint.x, tmpPoint.y, labelPaint)
    }

    private val bounds = BoundingBox()
    private val center = GeoPoint()

    /**
     * Example: at the same zoom, a center moving from latitude 48.0 to 48.15 keeps the list, while
     * a move to 48.25 reloads it and stores 48.25 as the new reference.
     */
    private fun updateCities(mapView: MapView) {
        mapView.getMapCenter(center)
        val latitude = center.latitude
        val longitude = center.longitude
        val zoom = mapView.getZoomLevel()
        // The list is reloaded only on a zoom change or a latitude or longitude move of more
        // than 0.2 degrees.
        if (lastZoom != zoom || abs(latitude - lastLat) > 0.2 || abs(longitude - lastLon) > 0.2) {
            mapView.getVisibleBoundingBox(bounds)
            startQuery(bounds)
            lastLat = latitude
            lastLon = longitude
            lastZoom = zoom
        }
    }

    /**
     * A running worker is interrupted and joined first, so only one query thread is active, but
     * join blocks the caller, which is the drawing thread, until it ends.
     */
    private fun startQuery(bounds: BoundingBox) {
        worker?.apply {
            if (this.isAlive) {
                this.interrupt()
                try {
                    this.join()
                } catch (ie: InterruptedException) {
                    // If the join itself is interrupted, the error is logged and a new worker
                    // still starts.
                    AppLog.logErrorTagged(ie)
                }
            }
        }
        worker = Thread(Runnable { queryCities(bounds, this@CityLabelsOverlay) })
        worker!!.start()
    }

    private fun queryCities(bounds: BoundingBox, overlay: CityLabelsOverlay) {
        val newCities = mutableListOf<CityLabel>()

        val col = arrayOf("label", "lat", "lon")
        // The order matches the placeholders. Example: NW (50.0, 8.0) and SE (49.0, 9.0) select
        // 49.0 ≤ lat ≤ 50.0 and 8.0 ≤ lon ≤ 9.0.
        val selArr = arrayOfNulls<String>(4)
        val nw = GeoPoint()
        bounds.getNorthWest(nw)
        val se = GeoPoint()
        bounds.getSouthEast(se)
        selArr[0] = nw.latitude.toString()
        selArr[1] = se.latitude.toString()
        selArr[2] = nw.longitude.toString()
        selArr[3] = se.longitude.toString()

        // The last argument is the LIMIT, so at most 50 rows are read; use closes the cursor, and
        // a null cursor leaves newCities empty.
        overlay.db.query(
            "cities",
            col,
            "lat <=? AND lat >=? AND lon >=? AND lon <=?",
            selArr,
            null,
            null,
            null,
            "50"
        )?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val label = c.getString(c.getColumnIndex("label"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    newCities.add(CityLabel(label!!, lat, lon))
                } while (c.moveToNext())
            }
        }

        // Clearing and refilling in one locked step means a draw sees either the whole old set or
        // the whole new one.
        synchronized(cities) {
            cities.clear()
            cities.addAll(newCities)
        }
    }

    override fun getLabel(ctx: Context): String {
        return "Cities DB"
    }

    init {
        val ctxApp = ctx.applicationContext
        val dbProv = CitiesDbProvider.getInstance(ctxApp)
        db = dbProv.database

        labelPaint = Paint()
        labelPaint.isAntiAlias = true
        labelPaint.textAlign = Paint.Align.CENTER
        labelPaint.textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        labelPaint.color = Color.BLACK
        labelPaint.typeface = Typeface.DEFAULT_BOLD

        // The copy keeps the size, alignment, typeface and anti-aliasing, and only changes to a
        // thin, partly transparent white stroke.
        outlinePaint = Paint(labelPaint)
        outlinePaint.strokeWidth = 1f
        outlinePaint.style = Paint.Style.STROKE
        outlinePaint.color = Color.WHITE
        outlinePaint.alpha = 0xcc
    }

    /**
     * updateCities may block here while an earlier worker is joined.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        updateCities(mapView)

        synchronized(cities) {
            // output number of cities
            canvas.drawText(
                "#${cities.size}",
                labelPaint.textSize,
                (mapView as View).height - 3.0f * labelPaint.textSize,
                labelPaint
            )
            if (cities.isNotEmpty()) {
                for (cl in cities) {
                    drawCityLabel(canvas, mapView, cl)
                }
            }
        }
    }

    private class CityLabel(val label: String, val lat: Double, val lon: Double)
}
