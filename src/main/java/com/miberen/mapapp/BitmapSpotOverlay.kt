package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import overlays.GridOverlay
import app.listeners.MapOverlay
import overlays.MarkerOverlay
import overlays.ScaleOverlay

/**
 * A special spot marker drawn to the screen view.
 */
abstract class BitmapSpotOverlay(
        ctx: Context,
        /**
         * A custom image view to be used
         */
        private var spotView: ImageView?,
): MapOverlay() {

    /**
     * The context.
     */
    var hostContext: Context = ctx

    /**
     * the width of the bitmap
     */
    private var bitmapWidth = 0

    /**
     * The height of the bitmap
     */
    private var bitmapHeight = 0

    /**
     * The bitmap to be used.
     */
    private var bitmap: Bitmap? = null

    /**
     * Should be drawn?
     */
    private var visible2: Boolean = false

    /**
     * The bitmap is square: both sides come from spot_bitmap_size.
     */
    init {
        val r = ctx.resources
        bitmapWidth = r.getDimensionPixelSize(Dimens.spot_bitmap_size)
        bitmapHeight = bitmapWidth
    }

    override fun onDetach() {
        // Recycled and cleared so a later drawBitmap() creates a new bitmap instead of using a
        // recycled one.
        if (bitmap != null && !bitmap!!.isRecycled) {
            spotView?.setImageDrawable(null)
            bitmap!!.recycle()
            bitmap = null
        }
    }

    fun setVisible2(visible2: Boolean) {
        // Without a spot view the visible flag stays unchanged.
        if (spotView != null) {
            this.visible2 = visible2
            spotView!!.visibility = if (visible2) View.VISIBLE else View.GONE
        }

    }

    /**
     * Draw bitmap to map.
     */
    fun drawBitmap(mapView: MapView, x: Int, y: Int) {
        if (spotView != null) {
            // Created once on first draw and reused afterwards; drawing does nothing without a
            // spot view.
            if (bitmap == null) bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

            if(bitmap != null) {
                mapView.drawBitmap(bitmap!!, x, y, mapView.baseScale, layerClasses)
                spotView!!.setImageBitmap(bitmap)
            }
        }

    }

    fun setSpotView(spotView: ImageView) {
        this.spotView = spotView
    }

    companion object {
        /** Overlay classes passed along when drawing the bitmap. */
        private val layerClasses: List<Class<*>> = listOf(
                GridOverlay::class.java,
                ScaleOverlay::class.java,
                MarkerOverlay::class.java,
        )
    }
}
