package com.miberen.mapapp

import android.animation.ValueAnimator
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator

/**
 * Lets the map glide on after a fling: the fling's velocity is turned into scroll steps of the
 * listener that slow down over [FLING_MS]. A new touch stops it.
 */
class PanDetector(ctx: Context, private val listener: MapGestureDetector.Listener) {

    private var animator: ValueAnimator? = null

    private val detector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            animator?.cancel()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // distance of a linearly slowing glide: v * t / 2
            val dx = velocityX * FLING_MS / 2000f
            val dy = velocityY * FLING_MS / 2000f
            var done = 0f
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = FLING_MS
                interpolator = DecelerateInterpolator()
                addUpdateListener { a ->
                    val f = a.animatedValue as Float
                    listener.onScroll(dx * (f - done), dy * (f - done))
                    done = f
                }
                start()
            }
            return true
        }
    })

    fun onTouchEvent(ev: MotionEvent): Boolean = detector.onTouchEvent(ev)

    companion object {
        const val FLING_MS = 400L
    }
}
