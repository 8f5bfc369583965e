package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent

/**
 * Multi-touch guard of the [MapGestureDetector]: events with more than two fingers are not map
 * gestures.
 */
class GestureHelper(ctx: Context) {

    /** True when the detector must ignore the event. */
    fun onTouchEvent(ev: MotionEvent): Boolean = ev.pointerCount > 2
}
