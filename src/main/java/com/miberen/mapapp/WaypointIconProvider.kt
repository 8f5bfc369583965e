package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF

/**
 * The waypoint icons: each [IconSpec] has the id a waypoint stores, its GPX symbol name and its
 * picture; [getIcon] gives the icon as the map draws it, centred on the waypoint.
 */
class WaypointIconProvider(ctx: Context) {

    enum class Category { Waypoint }

    enum class IconSpec(val id: Int, private val symbol: String, val drawableRes: Int, val category: Category = Category.Waypoint) {
        WAYPOINT(0, "Waypoint", R.drawable.wp_green),
        FLAG_RED(1, "Flag, Red", R.drawable.wp_red),
        FLAG_BLUE(2, "Flag, Blue", R.drawable.wp_blue),
        /** The icon of imported waypoints. */
        FLAG_YELLOW(12, "Flag, Yellow", R.drawable.wp_yellow);

        fun symbol() = symbol

        companion object {
            fun fromId(id: Int): IconSpec? = entries.firstOrNull { it.id == id }
        }
    }

    object IconId {
        const val WAYPOINT_GREEN = 0
    }

    /**
     * An icon as drawn: its picture, and the fraction of it ([getAnchorX], [getAnchorY]) that sits
     * on the position.
     */
    class MapIcon(val id: Int, val drawableRes: Int, val bitmap: Bitmap) {
        fun getAnchorX() = 0.5f
        fun getAnchorY() = 0.5f
        fun getWidth() = bitmap.width
        fun getHeight() = bitmap.height
        fun getPaddingBottom() = 0f
    }

    private val appContext = ctx.applicationContext

    private val rect = RectF()

    /** The icon with [id]; null for an unknown id. */
    fun getIcon(id: Int): MapIcon? = synchronized(icons) {
        icons[id] ?: IconSpec.fromId(id)?.let { spec ->
            MapIcon(id, spec.drawableRes, BitmapFactory.decodeResource(appContext.resources, spec.drawableRes)).also { icons[id] = it }
        }
    }

    fun drawIcon(canvas: Canvas, icon: MapIcon, x: Float, y: Float) = drawIcon(canvas, icon, x, y, 1f)

    /**
     * Draws the icon [iconId] at [x], [y], [scale]d, a quarter larger when [focused].
     */
    fun drawIcon(canvas: Canvas, iconId: Int, x: Float, y: Float, scale: Float, focused: Boolean) {
        getIcon(iconId)?.let { drawIcon(canvas, it, x, y, if (focused) scale * 1.25f else scale) }
    }

    private fun drawIcon(canvas: Canvas, icon: MapIcon, x: Float, y: Float, scale: Float) {
        val w = icon.getWidth() * scale
        val h = icon.getHeight() * scale
        rect.set(x - w * icon.getAnchorX(), y - h * icon.getAnchorY(), 0f, 0f)
        rect.right = rect.left + w
        rect.bottom = rect.top + h
        canvas.drawBitmap(icon.bitmap, null, rect, null)
    }

    companion object {
        /** Decoded once per process. */
        private val icons = HashMap<Int, MapIcon>()
    }
}
