/*
 * Turns raw MotionEvents into map gestures: one-finger scroll deltas, two-finger pinch scaling
 * with a moving focus point, long press, and touch-up. Every event goes first to the pan detector,
 * then through handleTouch, and UP or CANCEL also ends in onTouchUp. Finger positions, the
 * pinching and twoFingerDown flags, and the pending long-press message persist between events, so
 * the order of DOWN, POINTER_DOWN, MOVE and POINTER_UP calls decides which listener methods fire.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.ViewConfiguration
import res.DimenRes
import R.LineClipper
import java.lang.ref.WeakReference

/**
 * Gesture Detector for the map.
 */
class MapGestureDetector(ctx: Context, private val mListener: Listener, maxWidth: Int, maxHeight: Int) {

    /** This detectors interface. */
    interface Listener {
        fun onTouchDown(): Boolean
        fun onTouchUp(x: Float, y: Float)
        fun onScale(x: Float, y: Float, scale: Float, scrollX: Float, scrollY: Float): Boolean
        fun onScroll(x: Float, y: Float): Boolean
        fun onTwoFingerDown(x: Float, y: Float, span: Float): Boolean
        fun onScaleEnd(): Boolean
        fun onLongPress(x: Float, y: Float)
        fun onScaleStart(x: Float, y: Float)
        fun onGestureEnd()
    }

    /**
     * When this guard's onTouchEvent returns true, a POINTER_DOWN or pinch MOVE is dropped with
     * false and no listener call.
     */
    private val multiTouchGuard = GestureHelper(ctx)
    private val distanceCalc = LineClipper()
    private var pinching = false
    private var lastX = 0f
    private var lastY = 0f
    private var deltaX = 0f
    private var deltaY = 0f
    private var currentSpan = 0f
    private var lastSpan = 0f
    private var focusX = 0f
    private var focusY = 0f
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private val focusPoint = PointF()
    /**
     * Set on the second finger down. The first single-finger MOVE after a pinch only resyncs
     * lastX/lastY, so the map does not jump by the gap between fingers. onTouchEvent also reads it
     * to pick the touch-up point.
     */
    private var twoFingerDown = false
    /**
     * Makes the first pinch MOVE report a zero focus shift, so scaling starts without a pan.
     */
    private var skipNextDelta = false
    private var enabled = true

    /** Last touch down X.  */
    private var lastDownX = 0f

    /** Last touch down Y.  */
    private var lastDownY = 0f

    private val touchSlop: Int = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Lets the slop check skip a square root. With a slop of 8 the limit is 64, and a move of 6,6
     * gives 72, which cancels the long press.
     */
    private val touchSlopSquared: Int = touchSlop * touchSlop

    /**
     * Pan Detector
     */
    private val panDetector = PanDetector(ctx, mListener)


    /** Handler for the 'long press' detection */
    private class LongPressHandler(detector: MapGestureDetector) : Handler() {
        // The pending message holds the detector weakly. If the detector is gone, the message does
        // nothing.
        private val wDetector: WeakReference<MapGestureDetector> = WeakReference(detector)

        override fun handleMessage(msg: Message) {
            val detector = wDetector.get()
            if (detector != null) {
                if (msg.what == CMD_LONG_PRESS) {
                    // The position belongs to the detector instance that scheduled the message.
                    detector.mListener.onLongPress(detector.lastDownX, detector.lastDownY)
                }
            }
        }
    }

    private val handler = LongPressHandler(this)


    /**
     * UP and CANCEL always return true whatever handleTouch returned. They report the pinch focus
     * instead of the finger position when a second finger had gone down.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        val a = ev.actionMasked

        panDetector.onTouchEvent(ev)
        val ret = handleTouch(ev)
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            val qx = if (twoFingerDown) focusX else ev.x
            val qy = if (twoFingerDown) focusY else ev.y
            mListener.onTouchUp(qx, qy)
            twoFingerDown = false
            return true
        }

        return ret
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) {
            handler.removeMessages(CMD_LONG_PRESS)
        }
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Writes the midpoint of the two points into out.
     */
    private fun mid(x0: Float, y0: Float, x1: Float, y1: Float, out: PointF) {
        out.x = (x0 + x1) / 2f
        out.y = (y0 + y1) / 2f
    }


    private fun handleTouch(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        val pointerCount = ev.pointerCount
        val x = ev.x
        val y = ev.y

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                if (enabled && bounds.contains(x, y)) {
                    handler.removeMessages(CMD_LONG_PRESS)
                    lastDownX = x
                    lastDownY = y
                    // The event down time and the handler both use uptime. With a 100 ms tap
                    // timeout and a 400 ms long press timeout, the message fires 500 ms after the
                    // finger landed unless a later event removes it.
                    handler.sendEmptyMessageAtTime(CMD_LONG_PRESS, ev.downTime + TAP_TIMEOUT + LONG_PRESS_TIMEOUT)
                }
                // Runs for every DOWN, also outside bounds or while disabled; its return value is
                // ignored.
                mListener.onTouchDown()
                return true
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                handler.removeMessages(CMD_LONG_PRESS)
                if (multiTouchGuard.onTouchEvent(ev)) return false
                // Only exactly two pointers start a pinch. A third finger still cancels the long
                // press but changes no state.
                if (pointerCount != 2) return false

                twoFingerDown = true
                pinching = true

                val x0 = ev.getX(0)
                val x1 = ev.getX(1)
                val y0 = ev.getY(0)
                val y1 = ev.getY(1)
                mid(x0, y0, x1, y1, focusPoint)
                lastFocusX = focusPoint.x
                lastFocusY = focusPoint.y
                // First span of the pinch, the baseline for the first scale factor.
                lastSpan = distanceCalc.distance(x0, y0, x1, y1).toFloat()
                skipNextDelta = true
                mListener.onScaleStart(lastFocusX, lastFocusY)

                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!pinching) {
                    if (twoFingerDown) {
                        lastX = x
                        lastY = y
                        twoFingerDown = false
                        return true
                    }
                    if (enabled) {
                        /*
                        * Cancel the long press once the finger moved beyond the touch slop.
                        */
                        val dx = (ev.getX() - lastDownX).toInt()
                        val dy = (ev.getY() - lastDownY).toInt()
                        val squaredDx = dx * dx
                        val squaredDy = dy * dy
                        if (squaredDx + squaredDy > (touchSlopSquared)) {
                            handler.removeMessages(CMD_LONG_PRESS)
                        }
                    }
                    deltaX = x - lastX
                    deltaY = y - lastY
                    if (deltaX != 0f || deltaY != 0f) {
                        mListener.onScroll(deltaX, deltaY)
                        lastX = x
                        lastY = y
                    }
                    return true
                }

                // A pinch MOVE needs both pointers; with fewer, nothing is reported.
                if (pointerCount < 2) return false
                if (multiTouchGuard.onTouchEvent(ev)) return false

                val x0 = ev.getX(0)
                val x1 = ev.getX(1)
                val y0 = ev.getY(0)
                val y1 = ev.getY(1)
                mid(x0, y0, x1, y1, focusPoint)
                val fx = focusPoint.x
                val fy = focusPoint.y
                val span = distanceCalc.distance(x0, y0, x1, y1).toFloat()
                // Spans below the inset are ignored and the last values stay, so the next valid
                // MOVE scales against the older span.
                if (span >= edgeInset) {
                    focusX = fx
                    focusY = fy
                    currentSpan = span
                    // A span growing from 200 to 220 px gives 1.1. A zero baseline gives 1, so
                    // there is no division by zero.
                    val scaleFactor = if (lastSpan > 0) (currentSpan / lastSpan) else 1f
                    var dx = focusX - lastFocusX
                    var dy = focusY - lastFocusY
                    if (skipNextDelta) {
                        skipNextDelta = false
                        dx = 0f
                        dy = 0f
                    }
                    mListener.onScale(fx, fy, scaleFactor, dx, dy)
                    lastSpan = currentSpan
                    lastFocusX = focusX
                    lastFocusY = focusY
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (enabled) {
                    handler.removeMessages(CMD_LONG_PRESS)
                }
                mListener.onGestureEnd()
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                if (enabled) {
                    handler.removeMessages(CMD_LONG_PRESS)
                }
                return true
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Two pointers at POINTER_UP means one of the two pinch fingers is lifting. If a
                // third finger lifts, the pinch continues.
                if (pinching && ev.pointerCount == 2) {
                    pinching = false
                    mListener.onScaleEnd()
                }
                return true
            }

            else -> return false
        }
    }

    /** Area within which a touch down may start a long press. */
    private val bounds: RectF

    /** Inset of the long press area, also the minimum span of a pinch. */
    private val edgeInset: Int

    companion object {
        /**
         * Read once when the class loads, so a later change to these system values is not seen.
         */
        private val LONG_PRESS_TIMEOUT: Int = ViewConfiguration.getLongPressTimeout()

        private val TAP_TIMEOUT: Int = ViewConfiguration.getTapTimeout()

        /** Message code for the long press check.  */
        private const val CMD_LONG_PRESS = 123
    }


    /**
     * Runs after the property initializers above it, so handler already exists. bounds is only
     * read on DOWN events.
     */
    init {
        val r = ctx.resources
        edgeInset = r.getDimensionPixelSize(DimenRes.touch_edge_inset)
        bounds = RectF(0f, 0f, maxWidth.toFloat(), maxHeight.toFloat())
        // Shrinks the view rectangle by the inset on every side: 1080x1920 with a 24 px inset
        // leaves 24..1056 by 24..1896 for long presses.
        bounds.inset(edgeInset.toFloat(), edgeInset.toFloat())
    }
}
