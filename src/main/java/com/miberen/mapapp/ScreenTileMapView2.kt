/*
 * Draws a raster tile map as an Android View from a center latitude/longitude, an integer zoom
 * level and one shared Matrix that holds scale and rotation around the view center. On each onDraw
 * the center is projected to pixels, the tile index range covering the possibly rotated viewport
 * is worked out, and each visible tile is handed with its placement matrix to a TileDrawer backed
 * by a PendingRequestQueue. init must run before drawing. Both init and onSizeChanged call
 * updateTileProvider, which builds the provider, drawer and gesture handler only once both have
 * run. Zoom, pan and rotation can animate through ValueAnimators that change the matrix and then
 * commit the new state, and feature flags plus over-zoom state are saved through
 * MapViewSavedState.
 */
package com.miberen.mapapp

import geo.BoundingBox
import geo.BoundingBox2
import geo.GeoPoint
import geo.GeoPoint2
import geo.MgrsPoint
import geo.ScreenPoint
import geo.TileRange
import projection.DefaultSampler
import projection.Projection
import R.AngleNormalizer
import R.AppLog
import R.DistanceCalculator
import R.GeoCalc
import R.GeoUtils
import R.LineClipper
import R.MatrixInterpolator
import R.ScaleCalculator
import app.listeners.ContextOverlay
import app.listeners.MapOverlay

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.annotation.VisibleForTesting

import java.io.File
import java.io.IOException
import java.util.Collections

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * A MapView implementation to display `Tile`s. For that a TileDrawer and a tile provider are used.
 */
class ScreenTileMapView2 : View, MapView, TileCallback {

    /** Zoom level currently shown. */
    private var zoomLevel = 0

    /** Size in pixels of the screen tile. */
    private var screenTileSize: Int = 256

    /**
     * Cache root passed to init. init creates a .nomedia file inside it, and updateTileProvider
     * passes it to the provider config, asserting it is non-null.
     */
    private var fileRoot: File? = null
    /**
     * Context cache directory, set in init. updateTileProvider asserts it is non-null, so the
     * provider can only be built after init.
     */
    private var cacheDir: File? = null
    /**
     * Receives zoom, over-zoom, heading, projection, view-ready, tap and touch notifications.
     * Every use is null-safe, so the view works without a callback.
     */
    private var callback: TileMapViewCallback? = null

    /**
     * The layer and callback are stored before the .nomedia step and before the projection and
     * zoom logic that read them. initialized is set only at the end because updateTileProvider
     * does nothing until it is true.
     */
    override fun init(
        ctx: Context,
        cacheRoot: File,
        tiledMapLayer: TiledMapLayer?,
        callback: TileMapViewCallback,
        lat: Double,
        lon: Double,
        zoomLevel: Int
    ) {
        this.fileRoot = cacheRoot
        this.tiledMapLayer = tiledMapLayer
        this.callback = callback

        // A failure to create the .nomedia marker is only logged, and initialization continues.
        try {
            val nonMediaFile = File(getFileRoot(), ".nomedia")
            if (nonMediaFile.exists() == false) {
                nonMediaFile.createNewFile()
            }
        } catch (e: IOException) {
            AppLog.logError(e)
        }

        cacheDir = ctx.cacheDir

        // roundedCornersEnabled is set by setRoundedCornersRadius, so that call must come before
        // init to suppress this background. With rounded corners on, onDraw clips to clipPath
        // instead.
        if (!roundedCornersEnabled) setBackgroundResource(R.drawable.map_background)
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false)

        this.centerLat = lat
        this.centerLon = lon

        // The requested level is clamped to the layer's range, e.g. a range of 3..18 turns a
        // request for 20 into 18. Without a layer the value is taken as given.
        this.zoomLevel = if (tiledMapLayer != null) {
            max(tiledMapLayer.minZoomLevel, min(tiledMapLayer.maxZoomLevel, zoomLevel))
        } else {
            zoomLevel
        }
        if (tiledMapLayer != null) {
            // The projection is switched only when the layer's srid differs and the layer supplies
            // a projection. Otherwise the current one stays.
            if (tiledMapLayer.srid != proj.getSrid()) {
                tiledMapLayer.projection?.let { setProj(it) }
            }
            this.screenTileSize = tiledMapLayer.rasterTileSize
        }

        // Long presses are turned off on this detector. Long presses reach the callback through
        // onTouchEvent and onLongPress(x, y) instead.
        val detector = GestureDetector(context, TapGestureListener())
        detector.setIsLongpressEnabled(false)
        gestureDetector = detector

        initialized = true

        // make sure to update the tile provider in case the instances view size
        // has been set before the tile providers values are known
        updateTileProvider()
    }


    /**
     * Uses postInvalidate, so callers need not be on the UI thread.
     */
    override fun redraw() {
        postInvalidate()
    }

    /**
     * Reports the whole view, in parent coordinates, as the area to redraw.
     */
    override fun invalidateRect(outRect: Rect) {
        outRect.set(left, top, right, bottom)
    }

    /**
     * Drops queued requests and releases the drawer's tiles but does not shut the provider down;
     * shutdownTiles does that.
     */
    override fun recycle() {
        tileProvider?.clearPending()
        tileDrawer?.let {
            it.clear()
            it.recycle()
        }
    }

    /**
     * Checks if a screen tile is in the visible rect.
     */
    private fun isTileVisible(xe: Long, ye: Long): Boolean {
        // the center tile is always visible
        if (xe == tileRange.x && ye == tileRange.y) return true

        // if viewport is rotated we need to check
        // the screen tiles rect against the viewport rect
        val px = tileToScreenX(xe)
        // px and py are the tile's top-left corner in unrotated map-pixel space. The four corners
        // are then filled clockwise from top-left and pushed through the view matrix, so scale and
        // rotation are taken into account.
        val py = tileToScreenY(ye)
        val ts = screenTileSize
        cornerPoints[0].set(px.toFloat(), py.toFloat())
        cornerPoints[1].set((ts + px).toFloat(), py.toFloat())
        cornerPoints[2].set((ts + px).toFloat(), (ts + py).toFloat())
        cornerPoints[3].set(px.toFloat(), (ts + py).toFloat())

        tmpPoint.set(centerX, centerY)
        for (pp in cornerPoints) {
            mapToScreen(pp)
        }
        // Once the mapped corners are sorted around the view center by LineClipper, only the first
        // two sorted corners are tested against viewRect, and after that the segment between them.
        geometry.sortAroundCenter(cornerPoints, tmpPoint)

        if (viewRect.contains(cornerPoints[0].x, cornerPoints[0].y)) return true
        if (viewRect.contains(cornerPoints[1].x, cornerPoints[1].y)) return true

        return geometry.intersectsRect(cornerPoints[0], cornerPoints[1], viewRect)
    }

    /**
     * Maps the point in place through the current view matrix. It shares the tmpFloats buffer with
     * mapInverse, screenToWorld and screenToProjected, so these calls must not interleave across
     * threads.
     */
    private fun mapToScreen(out: ScreenPoint): ScreenPoint {
        tmpFloats[0] = out.x
        tmpFloats[1] = out.y

        matrix.mapPoints(tmpFloats)
        out.x = tmpFloats[0]
        out.y = tmpFloats[1]

        return out
    }

    /**
     * Inverts the view matrix into tileMatrixInverse on every call and maps the given points in
     * place, turning screen pixels into unrotated map pixels.
     */
    private fun mapInverse(ref: FloatArray) =
        matrix.invert(tileMatrixInverse).let { tileMatrixInverse.mapPoints(ref) }

    /**
     * Get the x-coordinate of the given **tile x** on the tile
     * layer.
     *
     * @param x The **tile x** [-∞,∞].
     */
    private fun tileToScreenX(x: Long): Double =
        x * screenTileSize + (tiledMapLayer?.getTileOffsetX(zoomLevel) ?: 0) - (tileBbox.x - centerX)

    /**
     * Get the y-coordinate of the given **tile y** on the tile
     * layer.
     *
     * @param y The **tile y** [-∞,∞].
     */
    private fun tileToScreenY(y: Long): Double =
        y * screenTileSize + (tiledMapLayer?.getTileOffsetY(zoomLevel) ?: 0) - (tileBbox.y - centerY)


    /**
     * Sets the current zoom level and notifies the callback.
     */
    private fun changeZoom(zoomLevelToSet: Int, zoomPoint: ScreenPoint?, showZoomAnimations: Boolean): Boolean {
        // Without a layer no zoom range exists, so every request is refused.
        val layer = tiledMapLayer ?: return false
        // A null zoomPoint anchors the animation at the view center. In that case geoPoint stays
        // null and the center coordinates are left unchanged.
        val animateAtPoint = zoomPoint ?: centerPoint

        // Requests outside the layer's range are refused outright. The clamp that follows can then
        // only lift a negative layer minimum to 0.
        if (zoomLevelToSet < layer.minZoomLevel || zoomLevelToSet > layer.maxZoomLevel) {
            return false
        }

        val zoomLevelDest = max(0, min(layer.maxZoomLevel, zoomLevelToSet))
        val needToZoom = zoomLevelDest != zoomLevel

        if (needToZoom) {
            // lastZoomTime is updated on every real level change, so a second request within 350
            // ms skips the animation.
            val now = System.currentTimeMillis()
            val timeSinceLastZoom = now - lastZoomTime
            lastZoomTime = now

            // save current center and set it after
            // the zoom level has been changed
            val geoPoint = if (zoomPoint != null) screenToWorld(animateAtPoint.x, animateAtPoint.y, zoomAnimCenter) else null

            // geoPoint was taken through the current matrix before the level changes, so it is the
            // world point under the zoom point at the old level. It is written into the shared
            // zoomAnimCenter.
            val zoomAnimActive = zoomAnimator?.isRunning ?: false

            // The change is applied at once when animations are off, when one is running, or when
            // the last zoom was under 350 ms ago. Cancelling a ValueAnimator also fires
            // onAnimationEnd, so the running animation first commits its own level and center
            // before this path overwrites them.
            if (!showZoomAnimations || zoomAnimActive || timeSinceLastZoom < 350) {
                if (zoomAnimActive) {
                    zoomAnimator?.cancel()
                    synchronized(matrix) {
                        matrix.setScale(baseScale, baseScale, centerX, centerY)
                        matrix.postRotate(mapRotation, centerX, centerY)
                    }
                }
                // don't start animation when zooming in too fast
                if (geoPoint != null) {
                    centerLat = geoPoint.latitude
                    centerLon = geoPoint.longitude
                }
                // The callback receives the requested level, which equals zoomLevelDest whenever
                // the range check has passed.
                zoomLevel = zoomLevelDest
                invalidate()
                callback?.onZoomLevelChanged(zoomLevelToSet)
            } else {
                // Scale factor for a change of n levels is 2^n. From 10 to 11 the factor is 2;
                // from 10 to 8 it is 0.25.
                val dstScale = 2.0.pow((zoomLevelDest - zoomLevel).toDouble()).toFloat()
                animateZoom(dstScale, zoomLevelDest, animateAtPoint, geoPoint)
            }
        }

        return needToZoom
    }

    /**
     * Animates the matrix towards the scale of the destination zoom level and sets
     * the zoom level (and the new center, if given) when finished.
     */
    private fun animateZoom(scaleEnd: Float, zoomLevelDest: Int, zoomPoint: ScreenPoint, geoPoint: GeoPoint?) {
        // zoomAnimStarted is cleared again in onAnimationEnd.
        zoomAnimStarted = true
        // dx and dy move the zoom point onto the view center before the scale is applied around
        // the center. With center (540, 960) and a tap at (740, 960), dx is -200, and the
        // destination shows the tapped point centered at the new scale.
        val dx = centerX - zoomPoint.x
        val dy = centerY - zoomPoint.y
        val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        // The destination starts as a copy of the live matrix, copied under its lock because
        // update listeners write to it.
        zoomAnimDstMatrix.reset()
        synchronized(matrix) {
            zoomAnimDstMatrix.set(matrix)
        }
        zoomAnimDstMatrix.postTranslate(dx, dy)
        zoomAnimDstMatrix.postScale(scaleEnd, scaleEnd, centerX, centerY)
        // MatrixInterpolator gets the start and end matrices. Each frame turns the fraction 0..1
        // into nine values that are written back into matrix.
        matrixInterpolation.setMatrices(matrix, zoomAnimDstMatrix)
        // 350 ms matches the time window changeZoom uses to skip animations.
        animator.duration = 350
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // zoomAnimating is passed to setCenterTile and hides overlays in onDraw unless
                // drawOverlays is set. drawPending makes isReady return true.
                zoomAnimating = true
                drawPending = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // Runs on normal end and on cancel. It commits the center and level, then resets
                // the matrix to base scale plus rotation, so the new level's tiles replace the
                // stretched old ones at scale 1.
                if (geoPoint != null) {
                    centerLat = geoPoint.latitude
                    centerLon = geoPoint.longitude
                }
                zoomAnimating = false
                // zoomAnimStarted copies zoomAnimating, which is now false.
                zoomAnimStarted = zoomAnimating
                zoomLevel = zoomLevelDest
                synchronized(matrix) {
                    matrix.setScale(baseScale, baseScale, centerX, centerY)
                    matrix.postRotate(mapRotation, centerX, centerY)
                }
                invalidate()
                drawPending = false
                callback?.onZoomLevelChanged(getZoomLevel())
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        // zoomLevel keeps its old value during the animation, so each frame draws the old level's
        // tiles through the interpolated matrix.
        animator.addUpdateListener { a ->
            val fraction = (a.animatedValue) as Float
            matrixInterpolation.interpolate(fraction, matrixValues)
            synchronized(matrix) {
                matrix.setValues(matrixValues)
            }
            invalidate()
        }
        animator.start()
        // Kept so changeZoom can check isRunning and cancel it.
        zoomAnimator = animator
    }

    /**
     * Recreate the tile provider.
     */
    @Synchronized
    private fun updateTileProvider() {
        // Whichever of init and onSizeChanged runs last gets past this guard. The layer must be
        // non-null here, since it is asserted below.
        if (initialized && width > 0 && height > 0) {
            val max = max(width, height)
            // Finds the first level from 0 to 19 at which the world, in pixels, is wider than the
            // larger view side, using integer division. With max 1080 and tile size 256: level 0
            // gives 4, level 1 gives 2, level 2 gives 1, level 3 gives 0, so the result is 3. If
            // no level qualifies, the previous value stays.
            for (testLevel in 0 until 20) {
                val tileCountAtZoomLevel = tilesPerAxis(testLevel)
                if (max / (tileCountAtZoomLevel * tiledMapLayer!!.rasterTileSize) < 1) {
                    uniqueTileZoomLevel = testLevel
                    AppLog.debug("uniqueTileLevel: ${getUniqueTileZoomLevel()}")
                    break
                }
            }

            // One tile per full tile width and height plus two spare rows and columns for partial
            // tiles. A 1080x1920 view with 256 px tiles gives (4+2)*(7+2) = 54.
            val maxOpenTaskCount = (floor((width / screenTileSize).toDouble()) + 2) *
                    (floor((height / screenTileSize).toDouble()) + 2)

            val maxTasks = maxOpenTaskCount.toInt()

            // The old provider and drawer are stopped and shut down before replacements are built.
            // Passing this into the config routes tile events to onTileEvent.
            tileProvider?.clearPending()
            tileProvider?.let {
                it.stopPendingRequests()
                it.shutdown()
            }
            tileDrawer?.shutdown()

            val config = DefaultMapTileProvider.Config(
                context,
                maxTasks,
                getFileRoot()!!,
                cacheDir!!,
                this
            )
            // The layer's provider mode picks the queue class. The default provider starts paused
            // while the view is offline, and setOffline updates whichever provider is current
            // later.
            val tpv: PendingRequestQueue = when (tiledMapLayer?.providerMode) {
                TiledMapLayer.ProviderMode.MapTileProviderExperimental -> {
                    RetryingTileRequestQueue(config)
                }
                else -> {
                    DefaultMapTileProvider(config).apply {
                        isPaused = this@ScreenTileMapView2.isOffline()
                    }
                }
            }
            // The gesture handler is rebuilt for the new size and given the stored touchEnabled
            // flag, so touch settings made before this point still apply.
            touchHandler = MapGestureDetector(context, touchListener, width, height)
            touchHandler?.setEnabled(touchEnabled)
            // The new drawer gets the current base layer and tiled overlay, covering layers set
            // before any drawer existed.
            tileDrawer = TileDrawer(tpv, maxTasks, showTileBorders).apply {
                setTiledMapLayer(this@ScreenTileMapView2.tiledMapLayer!!)
                setTiledOverlay(this@ScreenTileMapView2.tiledOverlay)
            }
            tileProvider = tpv

            // onViewChanged fires at most once per view, on the first build while a callback is
            // present. Without a callback, readyNotified stays false and a later build tries
            // again.
            if (!readyNotified) {
                callback?.let {
                    it.onViewChanged(this)
                    readyNotified = true
                }
            }
        }
    }

    /**
     * x and y are in unrotated map-pixel space, because screenToWorld removes the matrix first.
     * The center's global pixel is shifted so the view center lands on it. With the center at
     * global pixel (1000, 2000) and view center (540, 960), dx is 460, so screen point (540, 960)
     * maps back to the center. Returns null before layout.
     */
    private fun screenToLatLon(x: Float, y: Float, out: GeoPoint): GeoPoint? {
        if (viewWidth <= 0f || viewHeight <= 0f) return null
        val zfl = zoomLevel

        proj.lonLatToPixel(centerLon, centerLat, zfl, screenTileSize, tmpPoint2)

        val dx = tmpPoint2.x - centerX
        val dy = tmpPoint2.y - centerY

        tmpPoint2.set(dx + x, dy + y)
        AppLog.debug("pixel $tmpPoint2")

        proj.pixelToLonLat(tmpPoint2.x, tmpPoint2.y, zfl, screenTileSize, tmpPoint2)

        // The projection writes longitude into x and latitude into y, while GeoPoint.set takes
        // latitude first.
        out.set(tmpPoint2.y, tmpPoint2.x)
        return out
    }

    /**
     * Inverse of screenToLatLon. The result is in unrotated map-pixel space, and projectPoint
     * applies the matrix when asked.
     */
    private fun latLonToScreen(lat: Double, lon: Double, out: ScreenPoint): ScreenPoint? {
        if (viewWidth <= 0f || viewHeight <= 0f) return null
        val zfl = zoomLevel

        proj.lonLatToPixel(centerLon, centerLat, zfl, screenTileSize, tmpPoint2)
        val dx = tmpPoint2.x - centerX
        val dy = tmpPoint2.y - centerY

        proj.lonLatToPixel(lon, lat, zfl, screenTileSize, tmpPoint2)
        out.x = (tmpPoint2.x - dx).toFloat()
        out.y = (tmpPoint2.y - dy).toFloat()

        //Take crossing the 180° longitude into account
        if (out.x < viewRect.left) {
            val worldWidthPixel = (tilesPerAxis(zoomLevel) * screenTileSize).toDouble()
            val dLeft = abs(out.x - viewRect.left)
            val shiftedX = out.x + worldWidthPixel
            if (abs(shiftedX - viewRect.left) < dLeft) {
                out.x = shiftedX.toFloat()
            }
        } else if (out.x > viewRect.right) {
            val worldWidthPixel = (tilesPerAxis(zoomLevel) * screenTileSize).toDouble()
            val dLeft = abs(out.x - viewRect.right)
            val shiftedX = out.x - worldWidthPixel
            if (abs(shiftedX - viewRect.right) < dLeft) {
                out.x = shiftedX.toFloat()
            }
        }

        return out
    }

    /**
     * Maps the given screen pixel into the projected coordinates of the map.
     */
    private fun screenToProjected(x: Float, y: Float, reuse: MgrsPoint): MgrsPoint {
        // Same offset logic as screenToLatLon but applies the inverse matrix itself and yields
        // projected coordinates. Passing tmpPoint2 as reuse works because its scratch values are
        // read before pixelToProjected writes the result.
        tmpFloats[0] = x
        tmpFloats[1] = y
        mapInverse(tmpFloats)
        proj.lonLatToPixel(centerLon, centerLat, zoomLevel, screenTileSize, tmpPoint2)
        val dx = tmpPoint2.x - centerX
        val dy = tmpPoint2.y - centerY
        tmpPoint2.set(dx + tmpFloats[0], dy + tmpFloats[1])
        AppLog.debug("pixel $tmpPoint2")
        proj.pixelToProjected(tmpPoint2.x, tmpPoint2.y, zoomLevel, screenTileSize, reuse)
        return reuse
    }

    /**
     * View overlays are kept in insertion order without sorting. onDraw and drawMapContent draw
     * them after mapOverlays.
     */
    override fun addOverlay(overlay: MapOverlay) {
        synchronized(viewOverlays) { viewOverlays.add(overlay) }
    }

    /**
     * Tiles along one axis at level z. Level 10 gives 1024.
     */
    private fun tilesPerAxis(z: Int): Int = 2.0.pow(z).toInt()

    /**
     * Overlays are currently never handed to the tile drawer.
     */
    private fun prepareOverlay(overlay: MapOverlay): Boolean {
        overlay.drawState
        return false
    }

    /**
     * A sorted copy replaces mapOverlays rather than changing it in place, so lists already
     * returned by getMapOverlays keep showing the old contents.
     */
    override fun addOverlayWithOrder(overlay: MapOverlay, posHint: MapView.OverlayPosition?) {
        synchronized(mapOverlays) {
            val lst = ArrayList(mapOverlays)
            lst.add(overlay)
            if (lst.size > 1) lst.sortWith(OverlayZOrderComparator())
            mapOverlays = lst
        }
        if (prepareOverlay(overlay)) {
            tileDrawer?.addOverlay(null)
        }
    }

    override fun addMapOverlay(overlay: MapOverlay) {
        addOverlayWithOrder(overlay, null)
    }

    /**
     * mapOverlays is searched first. Only if the overlay is not there does the result come from
     * removing it from viewOverlays.
     */
    override fun removeOverlay(overlay: MapOverlay): Boolean {

        return if (mapOverlays.contains(overlay)) {
            synchronized(mapOverlays) {
                val lst = ArrayList(mapOverlays)
                lst.remove(overlay)
                mapOverlays = lst
            }
            if (prepareOverlay(overlay)) {
                tileDrawer?.removeOverlay(null)
            }
            true
        } else synchronized(viewOverlays) { viewOverlays.remove(overlay) }
    }

    /**
     * When animated, the traveled distance runs from 0 to the full distance over 350 ms. Each
     * frame places the center at that distance from the start along the fixed initial bearing. The
     * end listener sets the exact destination, and every center change goes through centerOn's
     * clamp and wrap. Always returns true.
     */
    override fun moveMap(lat: Double, lon: Double, byX: Float, byY: Float, animated: Boolean): Boolean {
        if (animated) {
            val geoPointSrc = GeoPoint(centerLat, centerLon)
            val geoPointDst = GeoPoint(lat, lon)

            val dist = geodesics.distance(geoPointSrc, geoPointDst)
            val bearing = distanceCalc.bearing(geoPointSrc, geoPointDst)

            // One point reused by every animation frame of this move.
            val tmpMoveDst = GeoPoint()

            val animator: ValueAnimator = ValueAnimator.ofFloat(0f, dist.toFloat())
            animator.duration = 350
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    setMapCenter(geoPointDst)
                    invalidate()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            animator.addUpdateListener { a ->
                val traveledDist = (a.animatedValue) as Float
                geodesics.destination(geoPointSrc, traveledDist.toDouble(), bearing, tmpMoveDst)
                setMapCenter(tmpMoveDst)
                invalidate()
            }

            animator.start()
        } else {
            centerOn(lat, lon)
        }
        return true
    }

    /**
     * The offset is in screen pixels from the view center. Going through screenToWorld applies the
     * inverse matrix, so the offset follows the current rotation and scale.
     */
    fun moveMapBy(offX: Float, offY: Float, animated: Boolean): Boolean {
        val geoPoint = GeoPoint()
        screenToWorld(centerX + offX, centerY + offY, geoPoint)
        moveMap(geoPoint.latitude, geoPoint.longitude, 0f, 0f, animated)
        return true
    }

    override fun centerOn(lat: Double, lon: Double) {
        // Latitude is clamped to ±85°; longitude is wrapped separately.
        centerLat = lat.coerceIn(-85.0, 85.0)
        centerLon = GeoUtils.wrapLongitude(lon)
    }

    override fun resetView() {
        this.redraw()
    }

    /**
     * Events for tiles of other zoom levels are ignored. A retrieved tile at the current level
     * leads to a createRequest on the provider. A loaded one triggers postInvalidate, which may be
     * called from worker threads.
     */
    override fun onTileEvent(what: TileCallback.LoadEvent, tile: Tile) {
        when (what) {
            TileCallback.LoadEvent.RetrieveSuccess -> {
                if (tile.zoom == zoomLevel) {
                    tileProvider?.createRequest(appContext, tile)
                }
            }
            TileCallback.LoadEvent.LoadSuccess -> {
                if (tile.zoom == zoomLevel) {
                    postInvalidate()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Screen pixel, then the inverse matrix, then map pixel, then latitude and longitude. A null
     * reuse allocates a new GeoPoint, and before layout the result is null.
     */
    override fun screenToWorld(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val out = reuse ?: GeoPoint()
        tmpFloats[0] = x
        tmpFloats[1] = y
        mapInverse(tmpFloats)
        return screenToLatLon(tmpFloats[0], tmpFloats[1], out)
    }

    /**
     * With the flag set, the result is in on-screen pixels including scale and rotation. Without
     * it, the result is in unrotated map-pixel space.
     */
    override fun projectPoint(
        lat: Double,
        lon: Double,
        reuse: ScreenPoint,
        mapPointsWithCurrentMatrix: Boolean
    ): ScreenPoint? {
        return if (mapPointsWithCurrentMatrix) {
            latLonToScreen(lat, lon, reuse)?.let { mapToScreen(it) }
        } else {
            latLonToScreen(lat, lon, reuse)
        }
    }

    override fun projectMapCenter(gPoint: GeoPoint2, reuse: ScreenPoint): ScreenPoint? =
        projectPoint(gPoint.latitude, gPoint.longitude, reuse, true)

    override fun projectLocation(loc: Location, reuse: ScreenPoint): ScreenPoint? =
        projectPoint(loc.latitude, loc.longitude, reuse, true)

    /**
     * Clips the screen segment between the two projected points to the view rectangle, writing the
     * clipped ends back into screenPoint1 and screenPoint2. Returns true when any part of the
     * segment is visible.
     */
    override fun zoomToBounds(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
        screenPoint1: ScreenPoint,
        screenPoint2: ScreenPoint,
        keepOrder: Boolean
    ): Boolean {
        projectPoint(lat1, lon1, screenPoint1, true)
        projectPoint(lat2, lon2, screenPoint2, true)

        val p0InView = geometry.contains(viewRect, screenPoint1)
        val p1InView = geometry.contains(viewRect, screenPoint2)

        if (p0InView && p1InView) {
            return true
        } else if (!p0InView && p1InView) {
            // Only the second point is visible, so the first is replaced by the segment's crossing
            // with a view edge.
            findExitEdge(0, screenPoint1, screenPoint2, edgePoint1)
            screenPoint1.set(edgePoint1)
            return true
        } else if (p0InView && !p1InView) {
            // Only the first point is visible, so the second is replaced by the edge crossing.
            findExitEdge(0, screenPoint1, screenPoint2, edgePoint2)
            screenPoint2.set(edgePoint2)
            return true
        } else if (!p0InView && !p1InView) {
            AppLog.debug("bothOutSide")
            if (geometry.intersectsRect(screenPoint1, screenPoint2, viewRect)) {
                // The second search excludes the edge found first, so it finds the other crossing.
                val exitEdgeId1 = findExitEdge(0, screenPoint1, screenPoint2, edgePoint1)
                findExitEdge(exitEdgeId1, screenPoint1, screenPoint2, edgePoint2)

                // keepOrder makes the crossing nearer the original first point become the new
                // first point. With distances 30 and 200 from screenPoint1, edgePoint1 stays
                // first.
                if (keepOrder) {
                    val dst1 = geometry.distance(screenPoint1, edgePoint1)
                    val dst2 = geometry.distance(screenPoint1, edgePoint2)
                    if (dst1 > dst2) {
                        screenPoint1.set(edgePoint2)
                        screenPoint2.set(edgePoint1)
                    } else {
                        screenPoint1.set(edgePoint1)
                        screenPoint2.set(edgePoint2)
                    }
                } else {
                    screenPoint1.set(edgePoint1)
                    screenPoint2.set(edgePoint2)
                }
                return true
            }
        }

        // Both points are outside and the segment misses the view.
        return false
    }

    /**
     * The bounds of the viewport in projected coordinates.
     */
    private val projBounds = BoundingBox2()

    /** Used by projected bounds and isTileVisible */
    private val geometry = LineClipper()

    /**
     * Computes the bounds of the (possibly rotated) viewport in projected coordinates.
     */
    private fun computeVisibleBounds(reuse: BoundingBox2) {
        // Each of the four view corners goes through the inverse matrix into projected coordinates
        // to grow a min/max box. With rotation the box is larger than the view.
        screenToProjected(0f, 0f, tmpPoint2)
        reuse.minX = tmpPoint2.x
        reuse.maxY = tmpPoint2.y
        reuse.maxX = tmpPoint2.x
        reuse.minY = tmpPoint2.y
        screenToProjected(viewWidth, 0f, tmpPoint2)
        reuse.minX = min(reuse.minX, tmpPoint2.x)
        reuse.maxY = max(reuse.maxY, tmpPoint2.y)
        reuse.minY = min(reuse.minY, tmpPoint2.y)
        reuse.maxX = max(reuse.maxX, tmpPoint2.x)
        screenToProjected(0f, viewHeight, tmpPoint2)
        reuse.minX = min(reuse.minX, tmpPoint2.x)
        reuse.maxY = max(reuse.maxY, tmpPoint2.y)
        reuse.minY = min(reuse.minY, tmpPoint2.y)
        reuse.maxX = max(reuse.maxX, tmpPoint2.x)
        screenToProjected(viewWidth, viewHeight, tmpPoint2)
        reuse.minX = min(reuse.minX, tmpPoint2.x)
        reuse.maxY = max(reuse.maxY, tmpPoint2.y)
        reuse.minY = min(reuse.minY, tmpPoint2.y)
        reuse.maxX = max(reuse.maxX, tmpPoint2.x)
        // Set when the box reaches past the projection's X bounds, that is, past the world's edge.
        overWrappingLon = reuse.minX < proj.getBounds().minX || reuse.maxX > proj.getBounds().maxX
    }

    /**
     * @param projBounds The box defined by the four corners of the viewport.
     * @param out The box in geographic coordinates, covering the four corners.
     */
    private fun computeProjectedBounds(projBounds: BoundingBox2, out: BoundingBox) {

        // Start with one corner
        proj.projectedToLonLat(projBounds.minX, projBounds.maxY, tmpPoint2, false)

        // Starts from the north-west corner and folds in the other three corners' longitude in x
        // and latitude in y.
        var minX = tmpPoint2.x
        var maxX = tmpPoint2.x
        var minY = tmpPoint2.y
        var maxY = tmpPoint2.y

        // Expand bounds to other corners
        proj.projectedToLonLat(projBounds.maxX, projBounds.maxY, tmpPoint2, false)
        minX = min(minX, tmpPoint2.x)
        maxX = max(maxX, tmpPoint2.x)
        minY = min(minY, tmpPoint2.y)
        maxY = max(maxY, tmpPoint2.y)
        proj.projectedToLonLat(projBounds.minX, projBounds.minY, tmpPoint2, false)
        minX = min(minX, tmpPoint2.x)
        maxX = max(maxX, tmpPoint2.x)
        minY = min(minY, tmpPoint2.y)
        maxY = max(maxY, tmpPoint2.y)
        proj.projectedToLonLat(projBounds.maxX, projBounds.minY, tmpPoint2, false)
        minX = min(minX, tmpPoint2.x)
        maxX = max(maxX, tmpPoint2.x)
        minY = min(minY, tmpPoint2.y)

        // The last corner's latitude enters maxY only inside this call.
        out.set(max(maxY, tmpPoint2.y), maxX, minY, minX) // north, east, south, west
    }

    /** Tile corner points in pixel coordinate system */
    private val cornerPoints: Array<ScreenPoint> = Array(4) { ScreenPoint() }

    init {
        for (i in cornerPoints.indices) {
            cornerPoints[i] = ScreenPoint()
        }
    }

    /** Convenience temporary point */
    private val tmpPoint = ScreenPoint()

    /** Convenience temporary point */
    private val tmpPoint2 = MgrsPoint()

    /** Center of the view */
    private val centerPoint = ScreenPoint()

    /**
     * Hold the clipped edge crossings in zoomToBounds.
     */
    private val edgePoint1 = ScreenPoint()
    private val edgePoint2 = ScreenPoint()

    /**
     * Scratch endpoints for the view edge tested in findExitEdge.
     */
    private val segStart = ScreenPoint()
    private val segEnd = ScreenPoint()

    /**
     * Tests the top (8), bottom (4), left (1) and right (2) view edges in that order, skipping
     * excludeDir. It returns the id of the first edge the segment crosses and writes the crossing
     * into out, or returns -1. Passing 0 skips no edge.
     */
    private fun findExitEdge(excludeDir: Int, pointA: ScreenPoint, pointB: ScreenPoint, out: ScreenPoint): Int {
        if (excludeDir != 8) {
            segStart.set(0f, 0f)
            segEnd.set(viewWidth, 0f)
            if (geometry.intersect(segStart, segEnd, pointA, pointB, false, out)) return 8
        }
        if (excludeDir != 4) {
            segStart.set(0f, height.toFloat())
            segEnd.set(viewWidth, viewHeight)
            if (geometry.intersect(segStart, segEnd, pointA, pointB, false, out)) return 4
        }
        if (excludeDir != 1) {
            segStart.set(0f, 0f)
            segEnd.set(0f, viewHeight)
            if (geometry.intersect(segStart, segEnd, pointA, pointB, false, out)) return 1
        }
        if (excludeDir != 2) {
            segStart.set(viewWidth, 0f)
            segEnd.set(viewWidth, viewHeight)
            if (geometry.intersect(segStart, segEnd, pointA, pointB, false, out)) return 2
        }

        return -1
    }

    /** Visible bbox in geographic coordinates */
    private val visibleBbox = BoundingBox()
    /**
     * Geographic box filled by onDraw. getVisibleBoundingBox copies it, so it describes the last
     * drawn frame.
     */
    private val visibleRect = BoundingBox()

    /** Pixel position of the map center */
    private val tileBbox = MgrsPoint()

    /** Tile of the map center in grid coordinates */
    private val tileRange = TileRange()

    /**
     * Drawing happens only after init and while not suspended. A layer that is missing or not
     * load-on-demand gets a translucent white fill with the not-available text instead of tiles.
     */
    override fun onDraw(canvas: Canvas) {
        if (initialized && drawSuspended == false) {
            if (roundedCornersEnabled) {
                clipPath?.let { canvas.clipPath(it) }
            }
            val layer = tiledMapLayer
            if (layer != null && layer.isLoadOnDemand) {
                // The center's global pixel (tileBbox) and its tile (tileRange) feed isTileVisible
                // and the tile-to-screen conversions.
                proj.lonLatToPixel(centerLon, centerLat, zoomLevel, screenTileSize, tileBbox)
                proj.pixelToTile(tileBbox.x, tileBbox.y, zoomLevel, screenTileSize, tileRange)

                computeVisibleBounds(projBounds)
                computeProjectedBounds(projBounds, visibleRect)

                // The tile index range runs from the projected box's top-left corner (minX, maxY)
                // to its bottom-right corner (maxX, minY).
                proj.projectedToTile(projBounds.minX, projBounds.maxY, zoomLevel, screenTileSize, tmpTileRange, false)
                var idx1 = tmpTileRange.x
                var idy1 = tmpTileRange.y
                proj.projectedToTile(projBounds.maxX, projBounds.minY, zoomLevel, screenTileSize, tmpTileRange, false)
                val idx2 = tmpTileRange.x
                val idy2 = tmpTileRange.y

                AppLog.debug("proj bounds: $projBounds")
                AppLog.debug("vis bbox: $visibleRect")
                AppLog.debug("x: $idx1 - $idx2, y: $idy1 - $idy2")

                // Stored so getPixelOffsetX and getPixelOffsetY can report them.
                pixelOffsetX = layer.getTileOffsetX(zoomLevel)
                pixelOffsetY = layer.getTileOffsetY(zoomLevel)

                // A positive pixel offset shifts tiles right or down, so one more column or row at
                // the start can show. The index never drops below 0, e.g. 5 becomes 4 but 0 stays
                // 0.
                if (pixelOffsetX > 0 && idx1 > 0) {
                    --idx1
                }
                if (pixelOffsetY > 0 && idy1 > 0) {
                    --idy1
                }

                // Captured so every tile of this frame uses one level.
                val drawerZoom = zoomLevel
                tileDrawer?.let { tileDrawer ->
                    tileDrawer.setCenterTile(tileRange.x, tileRange.y, drawerZoom, zoomAnimating)

                    // Each visible tile's matrix is its translation in map pixels followed by the
                    // view matrix. With 256 px tiles, tile x 12, no offset, tileBbox.x 3200 and
                    // centerX 540: 3072 - 2660 = 412.
                    for (ye in idy1..idy2) {
                        for (xe in idx1..idx2) {
                            if (isTileVisible(xe, ye)) {
                                val sx: Double = tileToScreenX(xe)
                                val sy: Double = tileToScreenY(ye)
                                tileMatrix.setTranslate(sx.toFloat(), sy.toFloat())
                                tileMatrix.postConcat(matrix)
                                tileDrawer.addTile(tileMatrix, xe, ye, drawerZoom)
                            }
                        }
                    }

                    tileDrawer.draw(appContext, canvas, paint, drawerZoom)
                }

                // Overlays are skipped during a zoom animation unless the drawOverlays feature
                // (bit 32) is on. Map overlays are drawn before view overlays.
                val renderOverlays = this.drawOverlays || zoomAnimating == false
                if (renderOverlays) {
                    synchronized(mapOverlays) {
                        for (o in mapOverlays) {
                            o.draw(canvas, this, MapOverlay.DrawTarget.MapView, matrix)
                        }
                    }
                }

                if (renderOverlays) {
                    synchronized(viewOverlays) {
                        for (o in viewOverlays) {
                            o.draw(canvas, this, MapOverlay.DrawTarget.MapView, matrix)
                        }
                    }
                }

            } else {
                canvas.drawARGB(204, 255, 255, 255)
                canvas.drawText(appContext.getString(R.string.map_not_available), centerX, centerY, textPaint)
            }
        }
    }

    @Synchronized
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        val curTiledMapLayer = this.tiledMapLayer
        // Setting the same instance again does nothing.
        if (curTiledMapLayer != null && curTiledMapLayer === tiledMapLayer) return

        try {
            // Suspends onDraw while the layer switches, and the finally block resumes it even on
            // an exception. Requests are stopped and the old layer is released before any new
            // state is set.
            drawSuspended = true
            tileProvider?.let {
                it.stopPendingRequests(false)
                it.clearPending()
            }

            curTiledMapLayer?.release()

            val newMapTileSize = tiledMapLayer.rasterTileSize
            val oldMapTileSize = screenTileSize
            // The level shifts by log2 of the tile-size ratio. Going from 256 to 512 gives an
            // offset of +1, so 10 becomes 9, but never below the new minimum. Going from 512 to
            // 256 gives -1, so 10 becomes 11, capped at the maximum. Fractional offsets are cut by
            // toInt, and the tiled overlay is dropped.
            if (newMapTileSize != oldMapTileSize && oldMapTileSize > 0) {
                val zoomOffset = log2(newMapTileSize.toDouble() / oldMapTileSize)
                if (zoomOffset < 0) {
                    this.zoomLevel = min(tiledMapLayer.maxZoomLevel.toDouble(), zoomLevel.toDouble() - zoomOffset).toInt()
                } else if (zoomOffset > 0) {
                    this.zoomLevel = max(tiledMapLayer.minZoomLevel.toDouble(), zoomLevel.toDouble() - zoomOffset).toInt()
                }
                setTiledOverlay(null)
            }
            this.screenTileSize = newMapTileSize

            curTiledMapLayer?.let {
                if (tiledMapLayer.zoomOffsetValue != it.zoomOffsetValue) {
                    // Moves the level by the difference in zoom offset between the layers. With
                    // offsets 0 and 1, level 10 becomes 11, kept within the new layer's minimum
                    // and maximum.
                    val zoomOffsetDelta = tiledMapLayer.zoomOffsetValue - it.zoomOffsetValue
                    val adjustedZoomLevel = zoomLevel + zoomOffsetDelta
                    this.zoomLevel = max(tiledMapLayer.minZoomLevel, min(tiledMapLayer.maxZoomLevel, adjustedZoomLevel))
                }

                // A new srid brings the layer's projection, or DefaultSampler if it has none,
                // drops the overlay and tells the callback. These adjustments need a previous
                // layer.
                if (it.srid != tiledMapLayer.srid) {
                    setProj(tiledMapLayer.projection ?: DefaultSampler())
                    setTiledOverlay(null)
                    callback?.onProjectionChanged(proj)
                }
            }

            this.tiledMapLayer = tiledMapLayer

            // Without a drawer yet, updateTileProvider hands the layer over when it builds one.
            tileDrawer?.setTiledMapLayer(tiledMapLayer)

            // Over-zoom is cleared when the new layer arrives.
            if (overZoomStep > 0) {
                resetOverZoomScale()
            }

        } finally {
            drawSuspended = false
        }
    }

    override fun getZoomLevel(): Int = zoomLevel

    /**
     * Level minus the layer's zoom offset. Level 12 with offset 1 gives 11.
     */
    override fun getZoomLevelAdjustedToESPGS3857(): Int =
        zoomLevel - (tiledMapLayer?.zoomOffsetValue ?: 0)

    /**
     * Over-zoom rounded to whole levels. Factor 1.71^step gives log2 values of about 0.77, 1.55
     * and 2.32 for steps 1 to 3, so it adds 1, 2 and 2.
     */
    fun getZoomLevelConsiderCurrentOverscale(): Int =
        zoomLevel + log2(overZoomFactor).roundToInt()

    /**
     * At the layer maximum, with over-zoom on, up to three steps of factor 1.71 enlarge the matrix
     * instead of the level. After step 3, changeZoom is asked for max+1 and refuses it.
     */
    override fun zoomIn(zoomPoint: ScreenPoint?): Boolean {
        if (tiledMapLayer == null)
            return false

        // over zoom beyond the maximum zoom level of the layer
        if (overZoomEnabled && zoomLevel >= tiledMapLayer!!.maxZoomLevel) {
            if (overZoomStep < 3) {
                overZoomStep += 1
                overZoomFactor = 1.71.pow(overZoomStep.toDouble()).toFloat()

                synchronized(matrix) {
                    val scale: Float = baseScale * overZoomFactor
                    matrix.setScale(scale, scale, centerX, centerY)
                    matrix.postRotate(mapRotation, centerX, centerY)
                }
                invalidate()
                callback?.onOverzoom(overZoomFactor)

                return true
            }
        }
        return changeZoom(zoomLevel + 1, zoomPoint, showZoomAnimation)
    }

    /**
     * Over-zoom steps are undone before real levels are left.
     */
    override fun zoomOut(zoomPoint: ScreenPoint?): Boolean {
        if (overZoomEnabled && overZoomStep > 0) {
            overZoomStep -= 1
            overZoomFactor = 1.71.pow(overZoomStep.toDouble()).toFloat()

            synchronized(matrix) {
                val scale: Float = baseScale * overZoomFactor
                matrix.setScale(scale, scale, centerX, centerY)
                matrix.postRotate(mapRotation, centerX, centerY)
            }
            invalidate()
            callback?.onOverzoom(overZoomFactor)

            return true
        }
        return changeZoom(zoomLevel - 1, zoomPoint, showZoomAnimation)
    }

    override fun getMapCenter(out: GeoPoint): GeoPoint {
        out.set(centerLat, centerLon)
        return out
    }

    override fun getVisibleBoundingBox(out: BoundingBox): BoundingBox {
        out.set(visibleRect)
        return out
    }

    override fun getMetersPerPixel(): Double {
        // The scale read from the current matrix already includes overZoomFactor, so zoom
        // animation frames are reflected.
        val zaf = zafCalc.getScale(matrix)
        AppLog.debug("zaf: $zaf")
        return proj.getMetersPerPixel(centerLon, centerLat, zoomLevel, zaf, screenTileSize)

    }

    override fun getUniqueTileZoomLevel(): Int = uniqueTileZoomLevel

    /**
     * True while the touch listener reports an interaction or a zoom animation is pending.
     * isDrawing returns the same value.
     */
    override fun isReady(): Boolean = touchListener.isInteracting() || drawPending

    override fun isDrawing(): Boolean = isReady()

    override fun hasOverlay(mapOverlay: MapOverlay): Boolean =
        mapOverlays.contains(mapOverlay) || viewOverlays.contains(mapOverlay)

    /**
     * false suspends onDraw's body. setProj also ends the suspension.
     */
    override fun setDoDraw(draw: Boolean) {
        drawSuspended = !draw
    }

    override fun getPendingRequestsCount(): Int = tileProvider?.getPendingRequestsCount() ?: 0

    /**
     * Besides checking, this applies the level. It returns false when the level is out of range or
     * already current. Otherwise it sets the level, clears the over-zoom step and factor, posts a
     * redraw and notifies the callback.
     */
    override fun isValidZoomLevel(zoomLevel: Int): Boolean {
        if (tiledMapLayer == null) return false

        if (zoomLevel < tiledMapLayer!!.minZoomLevel || zoomLevel > tiledMapLayer!!.maxZoomLevel) {
            return false
        }

        if (zoomLevel == this.zoomLevel) return false
        this.zoomLevel = zoomLevel
        if (overZoomStep > 0) {
            overZoomStep = 0
            overZoomFactor = 1f
        }
        postInvalidate()
        callback?.onZoomLevelChanged(zoomLevel)
        return true
    }

    /**
     * Mirrors zoomIn: below the maximum, or at the maximum with over-zoom on and fewer than three
     * steps used.
     */
    fun canZoomIn(): Boolean {
        if (tiledMapLayer == null) return false

        if (zoomLevel < tiledMapLayer!!.maxZoomLevel) {
            return true
        } else if (overZoomEnabled && zoomLevel == tiledMapLayer!!.maxZoomLevel && overZoomStep < 3) {
            // we are just at the edge
            return true

        }
        return false
    }

    /**
     * The lower limit is the larger of uniqueTileZoomLevel - 1 (at least 0) and the layer minimum.
     * With unique level 3 and minimum 2 the limit is 2; with unique level 5 it is 4. The level
     * must be above the limit.
     */
    fun canZoomOut(): Boolean {
        if (tiledMapLayer == null) return false

        if (overZoomStep > 0) return true

        val secondToMinLevel = max(0, getUniqueTileZoomLevel() - 1)

        val tmpZoomOutLevelLimit = max(secondToMinLevel, tiledMapLayer!!.minZoomLevel)

        if (zoomLevel > tmpZoomOutLevelLimit) return true
        return false
    }

    /**
     * @return The current rotation of the map in degrees.
     */
    override fun getMapRotation(): Float = mapRotation

    /**
     * @return The heading in degrees derived from the current map rotation.
     */
    override fun getHeading(): Float = invertRotation(mapRotation)


    override fun getTiledMapLayer(): TiledMapLayer? = tiledMapLayer

    override fun getTiledOverlay(): TiledMapLayer? = tiledOverlay

    fun setMapCenter(location: Location) = centerOn(location.latitude, location.longitude)

    override fun setMapCenter(center: GeoPoint2) = centerOn(center.latitude, center.longitude)

    /**
     * Map view specific debug flags - depending on implementation if at all any.
     *      ScreenTileMapView2 does not implement this feature.
     *
     * @param debugOptions The id of the debug option.
     * @return Always `false`.
     */
    fun hasDebugOption(debugOptions: Int): Boolean = false

    private fun addFeatureBit(bitset: Int, bit: Int): Int {
        return bitset or bit
    }

    private fun clearFeatureBit(bitset: Int, bit: Int): Int {
        return bitset and bit.inv()
    }

    private fun hasBit(bitset: Int, bit: Int): Boolean {
        return (bitset and bit) > 0
    }

    /**
     * Bits: 1 touch, 16 over-zoom, 8 rotation, 32 overlays during zoom animation. Several can be
     * passed together. featureBits keeps the combined state for onSaveInstanceState.
     */
    fun setFeatures(feature: Int, enabled: Boolean) {
        featureBits = if (enabled) addFeatureBit(featureBits, feature) else clearFeatureBit(featureBits, feature)

        // touchHandler exists only after updateTileProvider, which applies the recorded touch
        // state to it.
        if (hasBit(feature, 1)) {
            touchEnabled = enabled
            touchHandler?.setEnabled(enabled)
        }

        if (hasBit(feature, 16)) {
            overZoomEnabled = enabled
            // Turning over-zoom off resets any active over-zoom scale.
            if (!enabled && overZoomStep > 0) {
                resetOverZoomScale()
            }

        }

        if (hasBit(feature, 8)) {
            if (rotationEnabled != enabled) {
                rotationEnabled = enabled

                // Turning rotation off snaps to rotation 0 without animation and without notifying
                // the callback.
                if (!enabled) {
                    setRotationAnimated(0f, false, false)
                }
            }
        }

        if (hasBit(feature, 32)) {
            drawOverlays = enabled
        }

    }

    /**
     * The first matching bit in the order 1, 16, 8 decides, and bit 32 reports false. Touch is
     * read from the handler, so it reports false before updateTileProvider has built one.
     */
    fun isFeatureEnabled(feature: Int): Boolean {
        return if (hasBit(feature, 1)) touchHandler?.isEnabled() ?: false
        else if (hasBit(feature, 16)) overZoomEnabled
        else if (hasBit(feature, 8)) rotationEnabled
        else false
    }

    /**
     * Uses its own matrix: scale baseScale × overZoomFactor × scale and rotation around the view
     * center. It then translates so view point (leftX, topY) lands at the bitmap center, and fills
     * the bitmap with a solid color first. It holds the same monitor as the synchronized methods.
     */
    override fun drawBitmap(bmp: Bitmap, leftX: Int, topY: Int, scale: Float, excludeOverlays: List<Class<*>>?) {
        synchronized(this) {
            val canvas = Canvas(bmp)
            bitmapCenterX = bmp.width / 2f
            bitmapCenterY = bmp.height / 2f
            canvas.drawColor(0xFFCCCCCC.toInt())
            val matrixScale: Float = baseScale * overZoomFactor * scale
            tmpMatrix.reset()
            tmpMatrix.setScale(matrixScale, matrixScale, centerX, centerY)
            tmpMatrix.postRotate(mapRotation, centerX, centerY)
            tmpMatrix.postTranslate(-leftX + bitmapCenterX, -topY + bitmapCenterY)

            drawMapContent(canvas, tmpMatrix, excludeOverlays)
        }
    }

    /**
     * Draws the map centered into the given bitmap.
     */
    @Synchronized
    override fun renderToBitmap(bmp: Bitmap) {
        // Passing the view center puts the map center at the bitmap center.
        drawBitmap(bmp, centerX.toInt(), centerY.toInt(), 1.0f, null)
    }

    /**
     * Unlike onDraw, the tile range comes from the last onDraw's geographic box through
     * lonLatToTile with floor and ceil. Overlays draw with DrawTarget.Spot, and setCenterTile
     * always gets true.
     */
    private fun drawMapContent(canvas: Canvas, renderMatrix: Matrix, excludeOverlays: List<*>?) {
        val tileDrawer = this.tileDrawer ?: return
        val layer = tiledMapLayer ?: return

        // Compute the center tile
        proj.lonLatToPixel(centerLon, centerLat, zoomLevel, screenTileSize, tileBbox)
        proj.pixelToTile(tileBbox.x, tileBbox.y, zoomLevel, screenTileSize, tileRange)

        // Compute the tile range of the visible bounds
        getVisibleBoundingBox(visibleBbox)
        val tl = visibleBbox.getNorthWest(boundsA)
        val br = visibleBbox.getSouthEast(boundsB)

        proj.lonLatToTile(tl.longitude, tl.latitude, zoomLevel, screenTileSize, tmpTileRange, false)
        var idx1 = floor(tmpTileRange.x.toDouble()).toLong()
        var idy1 = floor(tmpTileRange.y.toDouble()).toLong()

        proj.lonLatToTile(br.longitude, br.latitude, zoomLevel, screenTileSize, tmpTileRange, false)
        val idx2 = ceil(tmpTileRange.x.toDouble()).toLong()
        val idy2 = ceil(tmpTileRange.y.toDouble()).toLong()

        val tileOffsetX = layer.getTileOffsetX(zoomLevel)
        val tileOffsetY = layer.getTileOffsetY(zoomLevel)

        if (tileOffsetX > 0 && idx1 > 0) {
            --idx1
        }
        if (tileOffsetY > 0 && idy1 > 0) {
            --idy1
        }
        // One level for every tile of this render.
        val drawerZoom = zoomLevel

        tileDrawer.setCenterTile(tileRange.x, tileRange.y, drawerZoom, true)
        for (ye in idy1..idy2) {
            for (xe in idx1..idx2) {
                if (isTileVisible(xe, ye)) {
                    val sx: Double = tileToScreenX(xe)
                    val sy: Double = tileToScreenY(ye)
                    tileMatrix.reset()
                    tileMatrix.setTranslate(sx.toFloat(), sy.toFloat())
                    tileMatrix.postConcat(renderMatrix)
                    tileDrawer.addTile(tileMatrix, xe, ye, drawerZoom)
                }
            }
        }

        tileDrawer.draw(appContext, canvas, paint, drawerZoom)

        synchronized(mapOverlays) {
            for (o in mapOverlays) {
                o.draw(canvas, this, MapOverlay.DrawTarget.Spot, renderMatrix)
            }
        }
        synchronized(viewOverlays) {
            for (o in viewOverlays) {
                o.draw(canvas, this, MapOverlay.DrawTarget.Spot, renderMatrix)
            }
        }

        // The ContextOverlay is drawn only for a rotated map, and only when its class is not
        // listed in excludeOverlays; the list affects nothing else.
        val contextOverlayExcluded = excludeOverlays != null && excludeOverlays.contains(ContextOverlay::class.java)
        if (mapRotation == 0f) return
        if (!contextOverlayExcluded) {
            ContextOverlay(context).draw(canvas, this, MapOverlay.DrawTarget.Spot, renderMatrix)
        }
    }

    /**
     * The fields still point at the shut-down objects. The next updateTileProvider, after a size
     * change, replaces provider and drawer.
     */
    fun shutdownTiles() {
        tileProvider?.let {
            it.stopPendingRequests()
            it.shutdown()
        }
        tileDrawer?.shutdown()
        tiledMapLayer?.release()
    }

    fun runGc() {
        System.gc()
    }

    override fun updateTiles() {
        tileProvider?.stopPendingRequests()
    }

    /** @see [View.onSizeChanged] */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Width and height become the center and viewRect, whose left and top stay 0. A 1080x1920
        // view gives center (540, 960). The provider is rebuilt for the new size.
        AppLog.debug("ScreenTileMapView: onSizeChanged()")

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        centerPoint.set(centerX, centerY)

        viewRect.right = viewWidth
        viewRect.bottom = viewHeight

        updateTileProvider()

        // Built even with rounded corners off. The radius is read here, so a later radius change
        // affects clipping only after the next size change.
        clipPath = Path()
        val rect = RectF(0f, 0f, viewWidth, viewHeight)
        clipPath!!.addRoundRect(rect, roundedCornersRadius, roundedCornersRadius, Path.Direction.CW)
    }

    fun setRotated(mnu: Boolean) {
    }

    /**
     * A long press at ([x], [y]) (from the [MapGestureDetector]) goes to the callback.
     */
    fun onLongPress(x: Float, y: Float) {
        // A synthetic ACTION_DOWN with zero times. It is recycled once the callback returns, so
        // the callback must not keep it.
        val e = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0)
        callback?.onLongPress(e)
        e.recycle()
    }

    /** @see [View.onTouchEvent] */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Order: the callback first, then the tap detector, then MapGestureDetector. An event the
        // handler does not consume is also passed to the callback's onLongPress.
        if (callback?.onTouch(event) == true) {
            return true
        }
        if (gestureDetector?.onTouchEvent(event) == true) {
            return true
        }
        val eventResult = touchHandler?.onTouchEvent(event) ?: false

        if (!eventResult) callback?.onLongPress(event)

        return eventResult
    }

    fun setTiledOverlay(tiledOverlay: TiledMapLayer?) {
        val baseTileMapLayer = this.tiledMapLayer
        // Accepted with no base layer, for removal (null), or when the srids match. A mismatched
        // overlay is ignored.
        if (baseTileMapLayer == null || tiledOverlay == null ||
            baseTileMapLayer.srid == tiledOverlay.srid) {
            this.tiledOverlay = tiledOverlay // allow removal in any case
            tileDrawer?.setTiledOverlay(tiledOverlay)
        }
    }

    fun setTapZoomEnabled(tapZoomEnabled: Boolean) {
        this.tapZoomEnabled = tapZoomEnabled
    }

    fun getTapZoomEnabled(): Boolean {
        return tapZoomEnabled
    }

    /**
     * @param heading The heading in degrees.
     * @param animated If `true` show rotation animation.
     * @see [setRotationAnimated]
     */
    fun setRotation(heading: Float, animated: Boolean) {
        setRotationAnimated(heading, animated, true)
    }

    /**
     * Rotates the map matrix according to the given heading.
     * @param heading The heading in degrees.
     */
    private fun setRotationAnimated(heading: Float, animated: Boolean, informCallback: Boolean) {
        // Heading becomes map rotation through (360 - heading) % 360: 90 gives 270, 0 gives 0, and
        // since Kotlin % keeps the sign, 450 gives -90.
        if (!animated) {
            mapRotation = normalizeRotation(heading)

            synchronized(matrix) {
                val scale: Float = baseScale * overZoomFactor
                matrix.setScale(scale, scale, centerX, centerY)
                matrix.postRotate(mapRotation, centerX, centerY)
            }

            if (informCallback) callback?.onHeadingChanged(heading)

        } else {
            val target = normalizeRotation(heading)

            // AngleNormalizer supplies the start and end values for the animator, and each frame's
            // value is normalized before use.
            rotationHelper.computeRange(mapRotation, target, rotationValues)

            val animator: ValueAnimator = ValueAnimator.ofFloat(rotationValues[0], rotationValues[1])
            animator.duration = 350
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // The animated path notifies the callback on end whether or not informCallback was
                // set.
                override fun onAnimationEnd(animation: Animator) {
                    mapRotation = normalizeRotation(heading)

                    synchronized(matrix) {
                        val scale: Float = baseScale * overZoomFactor
                        matrix.setScale(scale, scale, centerX, centerY)
                        matrix.postRotate(mapRotation, centerX, centerY)
                    }

                    callback?.onHeadingChanged(heading)

                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            animator.addUpdateListener { a ->
                val animationValue = (a.animatedValue) as Float
                val animatedRotation = rotationHelper.normalize(animationValue)

                synchronized(matrix) {
                    val scale: Float = baseScale * overZoomFactor
                    matrix.setScale(scale, scale, centerX, centerY)
                    matrix.postRotate(animatedRotation, centerX, centerY)
                }

                invalidate()
                // Updated every frame, so getMapRotation and drawBitmap see the angle
                // mid-animation.
                mapRotation = animatedRotation
            }
            animator.start()
        }
    }

    /**
     * Turns a map rotation back into a heading: 270 gives 90, 0 gives 0.
     */
    private fun invertRotation(rotation: Float): Float {
        val fullCircle = 360f
        return (fullCircle - rotation) % fullCircle
    }

    private fun normalizeRotation(heading: Float): Float = (360f - heading) % 360

    override fun onSaveInstanceState(): Parcelable? {
        AppLog.debug("ScreenTileMapView: onSaveInstanceState()")
        // Saves the feature bits, over-zoom step and factor, and returns null when the parent
        // state is null.
        val superState = super.onSaveInstanceState()
        if (superState != null) {
            val state: MapViewSavedState = MapViewSavedState(superState)

            state.setFeatureBits(featureBits)
            state.setOverZoomStep(overZoomStep)
            state.setOverZoomFactor(getOverZoomFactor())

            return state
        }
        return null
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        AppLog.debug("ScreenTileMapView: onRestoreInstanceState()")
        if (!(state is MapViewSavedState)) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)

        // Only set bits are applied to the fields; clear bits leave the current flags as they are.
        // The matrix is not rebuilt from the restored factor here.
        featureBits = state.getFeatureBits()
        overZoomStep = state.getOverZoomStep()
        overZoomFactor = state.getOverZoomFactor()

        // apply feature bits to actual fields
        if (hasBit(featureBits, 1)) touchHandler?.setEnabled(true)

        if (hasBit(featureBits, 16)) overZoomEnabled = true

        if (hasBit(featureBits, 8)) rotationEnabled = true
    }

    /**
     * Instance state of the map view.
     */
    class MapViewSavedState : View.BaseSavedState {
        private var featureBits = 0
        private var overZoomStep = 0
        private var overZoomFactor = 0f

        constructor(superState: Parcelable) : super(superState)
        private constructor(parcel: Parcel) : super(parcel) {
            featureBits = parcel.readInt()
            overZoomStep = parcel.readInt()
            overZoomFactor = max(1.0f, parcel.readFloat()) // always at least 1!
        }

        fun getFeatureBits(): Int = featureBits
        fun setFeatureBits(featureBits: Int) {
            this.featureBits = featureBits
        }

        fun getOverZoomStep(): Int = overZoomStep
        fun setOverZoomStep(overZoomStep: Int) {
            this.overZoomStep = overZoomStep
        }

        fun getOverZoomFactor(): Float = overZoomFactor
        fun setOverZoomFactor(overZoomFactor: Float) {
            this.overZoomFactor = overZoomFactor
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(featureBits)
            out.writeInt(overZoomStep)
            out.writeFloat(overZoomFactor)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MapViewSavedState> = object : Parcelable.Creator<MapViewSavedState> {
                override fun createFromParcel(parcel: Parcel): MapViewSavedState = MapViewSavedState(parcel)
                override fun newArray(size: Int): Array<MapViewSavedState?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Double taps zoom in at the tap point only below the layer maximum, so they never start
     * over-zoom. Single taps go to the callback when one is set.
     */
    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!getTapZoomEnabled()) {
                return super.onDoubleTap(e)
            }
            val layer = tiledMapLayer
            if (layer != null) {
                if (zoomLevel < layer.maxZoomLevel) {
                    zoomIn(ScreenPoint(e.x, e.y))
                    return true
                }
            }
            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val callback = this@ScreenTileMapView2.callback
            if (callback != null) {
                return callback.onSingleTapConfirmed(e)
            }
            return super.onSingleTapConfirmed(e)
        }

        override fun onLongPress(e: MotionEvent) {
        }
    }

    override fun getOverZoomFactor(): Float = overZoomFactor
    override fun getBaseScale(): Float = baseScale

    /**
     * Rebuilds the matrix from the new base scale, the over-zoom factor and the rotation, without
     * invalidating.
     */
    fun setBaseScale(scale: Float) {
        baseScale = scale

        synchronized(matrix) {
            val overScaleDensity: Float = scale * overZoomFactor
            matrix.setScale(overScaleDensity, overScaleDensity, centerX, centerY)
            matrix.postRotate(mapRotation, centerX, centerY)
        }
    }

    override fun isOffline(): Boolean =
        offline

    /**
     * Pauses the current provider. updateTileProvider reads isOffline when it builds a default
     * provider.
     */
    fun setOffline(offline: Boolean) {
        tileProvider?.isPaused = offline
        this.offline = offline
    }

    /**
     * Wraps the list instance current at the time of the call. add and remove replace mapOverlays,
     * so the returned list does not see later changes, while the viewOverlays wrapper stays live.
     */
    override fun getMapOverlays(): List<MapOverlay> =
        Collections.unmodifiableList(mapOverlays)

    override fun getViewOverlays(): List<MapOverlay> =
        Collections.unmodifiableList(viewOverlays)


    fun getProj(): Projection {
        return this.proj
    }

    @Synchronized
    fun setProj(newProjection: Projection) {
        this.proj = newProjection
        this.drawSuspended = false
    }

    fun getDrawingSpeed(): Long =
        drawingSpeed

    fun getFileRoot(): File? =
        fileRoot

    fun getMapTileProvider(): PendingRequestQueue? =
        tileProvider

    fun getPendingRequests(): Collection<CancellableFutureTask>? =
        tileProvider?.getPendingRequests()

    fun setRoundedCornersRadius(cornerRadius: Float) {
        this.roundedCornersEnabled = cornerRadius > 0f
        this.roundedCornersRadius = cornerRadius
    }

    fun getRoundedCornersRadius(): Float {
        return this.roundedCornersRadius
    }

    fun setShowZoomAnimation(showZoomAnimation: Boolean) {
        this.showZoomAnimation = showZoomAnimation
    }

    internal fun getPixelOffsetX(): Int {
        return pixelOffsetX
    }

    internal fun getPixelOffsetY(): Int {
        return pixelOffsetY
    }

    fun getOverZoomStep(): Int {
        return this.overZoomStep
    }

    fun hasFeatureSupport(): Boolean = featureSupport

    /**
     * Sets the factor to 1 and the step to 0, rebuilds the matrix, and reports factor 1 to the
     * callback.
     */
    fun resetOverZoomScale() {
        this.overZoomFactor = 1f ; this.overZoomStep = 0
        synchronized(matrix) {
            val scale: Float = baseScale * overZoomFactor
            matrix.setScale(scale, scale, centerX, centerY)
            matrix.postRotate(mapRotation, centerX, centerY)
        }
        this.invalidate()

        this.callback?.onOverzoom(getOverZoomFactor())
    }

    /**
     * Computes the highest zoom level at which the view covers an area of at least
     * the given size in meters.
     *
     * @param mWidth Width of the area in meters.
     * @param mHeight Height of the area in meters.
     * @return The zoom level or `-1` if none was found.
     */
    fun computeZoomForSize(mWidth: Float, mHeight: Float): Int {
        // Scans from the layer maximum downward and returns the first level whose meters-per-pixel
        // times the view size strictly exceeds both requested sizes. That is the highest fitting
        // level.
        val layer = tiledMapLayer ?: return -1
        val maxZL = layer.maxZoomLevel
        val minZL = layer.minZoomLevel
        var z = maxZL
        while (z >= minZL) {
            val zaf = proj.getMetersPerPixel(centerLon, centerLat, z, overZoomFactor * baseScale, screenTileSize)
            val curAreaWidth = width * zaf
            val curAreaHeight = zaf * height
            if (curAreaWidth > mWidth && curAreaHeight > mHeight) {
                return z
            }
            z--
        }
        return -1
    }

    /**
     * Returns the zoom level from computeZoomForSize, or -1, using the longer of the north and
     * south edges and the longer of the west and east edges.
     */
    override fun countTilesIn(bbox: BoundingBox): Int {
        // the maximum extents of the box in either horizontal or vertical direction in meters
        val tl = bbox.getNorthWest(boundsA)
        val tr = bbox.getNorthEast(boundsB)
        val bl = bbox.getSouthWest(boundsC)
        val br = bbox.getSouthEast(boundsD)

        val horizontalDistM = max(distanceCalc.distance(tl, tr), distanceCalc.distance(bl, br)).toFloat()
        val verticalDistM = max(distanceCalc.distance(tl, bl), distanceCalc.distance(tr, br)).toFloat()

        return computeZoomForSize(horizontalDistM, verticalDistM)
    }

    /**
     * Bitmap center, written and read only by drawBitmap.
     */
    private var bitmapCenterX = 0f
    private var bitmapCenterY = 0f

    private var initialized = false
    private var readyNotified = false

    private var baseScale = 1.0f

    /**
     * Shared view matrix, written under its own lock. It holds base scale × over-zoom and rotation
     * about the view center, or interpolated values during a zoom animation.
     */
    private val matrix = Matrix()
    private var mapRotation = 0f

    private var zoomAnimator: ValueAnimator? = null
    private var zoomAnimating = false
    private var zoomAnimStarted = false

    private val zoomAnimDstMatrix: Matrix by lazy { Matrix() }
    private val matrixInterpolation: MatrixInterpolator by lazy { MatrixInterpolator() }
    private var showZoomAnimation = true

    /**
     * Zero until onSizeChanged runs, so the screen-to-geo conversions return null before layout.
     */
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f

    constructor(ctx: Context, attrs: AttributeSet? = null) : super(ctx, attrs) {

        // Only the application context is kept; it is used for tile requests, drawing and strings.
        appContext = ctx.applicationContext
    }

    private var featureBits = 0
    private var offline = false

    private val appContext: Context
    private var tileProvider: PendingRequestQueue? = null

    private var tiledMapLayer: TiledMapLayer? = null   // base layer

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 0f
        isAntiAlias = false
        isFilterBitmap = true
        isDither = true
    }

    private val textPaint = TextPaint().apply {
        textSize = resources.getDimension(R.dimen.map_text_size)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xff333333.toInt()
    }

    private var drawingSpeed = 0L

    private var touchHandler: MapGestureDetector? = null
    private var gestureDetector: GestureDetector? = null

    private val dimenInnerPad = resources.getDimensionPixelSize(R.dimen.inner_padding)
    private val dimenOuterPad = resources.getDimensionPixelSize(R.dimen.outer_padding)

    private var tileDrawer: TileDrawer? = null

    private var uniqueTileZoomLevel = 0

    private var tiledOverlay: TiledMapLayer? = null    // overlay layer sharing the same projection

    private var tapZoomEnabled: Boolean = true
    private var touchEnabled: Boolean = true
    private var overZoomEnabled: Boolean = true
    private var rotationEnabled: Boolean = true
    private val featureSupport: Boolean = true

    private var drawOverlays: Boolean = true

    private val showTileBorders: Boolean = true

    /** Value buffer for [Matrix.mapPoints]. */
    private val tmpFloats = FloatArray(2)

    private val tileMatrix = Matrix()
    private val tmpTileRange = TileRange()
    private val tileMatrixInverse = Matrix()

    // Matrix interpolation temporaries
    private val matrixValues = FloatArray(9)

    /**
     * Over-zoom steps from 0 to 3; the factor is 1.71 raised to this step.
     */
    private var overZoomStep = 0
    private var overZoomFactor = 1.0f

    private val tmpMatrix by lazy { Matrix() }

    private val distanceCalc = GeoCalc()
    private val geodesics: DistanceCalculator.HaversineCalculator by lazy { DistanceCalculator.HaversineCalculator() }

    private val zafCalc = ScaleCalculator()

    /**
     * Normalizes angles over a 360° range for the rotation animation.
     */
    private val rotationHelper = AngleNormalizer(360f)
    private val rotationValues = FloatArray(2)

    /**
     * Map center. centerOn clamps latitude and wraps longitude.
     */
    private var centerLat = 0.0
    private var centerLon = 0.0
    /**
     * A var because overlay add and remove swap in new lists.
     */
    private var mapOverlays = ArrayList<MapOverlay>()
    private val viewOverlays = ArrayList<MapOverlay>()

    private var lastZoomTime = 0L
    /**
     * Replaced by init or setTiledMapLayer when a layer brings another srid.
     */
    private var proj: Projection = DefaultSampler()

    //drawing area
    private val viewRect = RectF()

    /**
     * Its isInteracting feeds isReady.
     */
    private val touchListener: TileListener = TileListener(this)

    /**
     * Scratch corners for the visible box and countTilesIn.
     */
    private val boundsA = GeoPoint()
    private val boundsB = GeoPoint()
    private val boundsC = GeoPoint()
    private val boundsD = GeoPoint()

    private val tmpGeoPoint = GeoPoint()

    /** Geographic point the zoom animation is centered on. */
    private val zoomAnimCenter = GeoPoint()

    /** `true` while a zoom animation is running. */
    private var drawPending = false

    /**
     * Set during layer switches and by setDoDraw(false); onDraw draws nothing while it is true.
     */
    private var drawSuspended = false

    /**
     * Rounded-rectangle clip built in onSizeChanged and applied only when rounded corners are
     * enabled.
     */
    private var clipPath: Path? = null
    private var pixelOffsetX = 0
    private var pixelOffsetY = 0
    private var roundedCornersEnabled = false
    private var roundedCornersRadius = 0f

    /**
     * Written by computeVisibleBounds on each load-on-demand onDraw.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var overWrappingLon = false

    companion object

}
