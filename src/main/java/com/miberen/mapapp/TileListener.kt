package com.miberen.mapapp

import geo.ScreenPoint

/**
 * Turns the gestures of the [MapGestureDetector] into map moves: a drag pans the map, and a pinch
 * pans with its focus and, when it ends, zooms one level in or out if the fingers spread or
 * closed by more than [PINCH_STEP].
 */
class TileListener(private val view: ScreenTileMapView2) : MapGestureDetector.Listener {

    private var interacting = false
    private var pinchScale = 1f
    private val pinchFocus = ScreenPoint()

    fun isInteracting(): Boolean = interacting

    override fun onTouchDown(): Boolean {
        interacting = true
        return true
    }

    override fun onTouchUp(x: Float, y: Float) {
        interacting = false
    }

    override fun onScroll(x: Float, y: Float): Boolean {
        view.moveMapBy(-x, -y, false)
        view.invalidate()
        return true
    }

    override fun onScaleStart(x: Float, y: Float) {
        pinchScale = 1f
        pinchFocus.set(x, y)
    }

    override fun onScale(x: Float, y: Float, scale: Float, scrollX: Float, scrollY: Float): Boolean {
        pinchScale *= scale
        pinchFocus.set(x, y)
        if (scrollX != 0f || scrollY != 0f) onScroll(scrollX, scrollY)
        return true
    }

    override fun onScaleEnd(): Boolean {
        val zoomed = when {
            pinchScale >= PINCH_STEP -> view.zoomIn(pinchFocus)
            pinchScale <= 1f / PINCH_STEP -> view.zoomOut(pinchFocus)
            else -> false
        }
        pinchScale = 1f
        return zoomed
    }

    override fun onTwoFingerDown(x: Float, y: Float, span: Float): Boolean = false

    /** A long press goes to the map's callback. */
    override fun onLongPress(x: Float, y: Float) {
        view.onLongPress(x, y)
    }

    override fun onGestureEnd() {
        interacting = false
    }

    companion object {
        const val PINCH_STEP = 1.5f
    }
}
