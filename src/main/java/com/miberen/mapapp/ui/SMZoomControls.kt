package com.miberen.mapapp.ui

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Zoom buttons (+ above -) with the zoom level between them.
 */
class SMZoomControls(ctx: Context) : LinearLayout(ctx) {

    interface OnZoomClickListener {
        fun onZoomTouchDown()
        fun zoomIn()
        fun zoomOut()
        fun consumeLongClick(): Boolean
    }

    private val zoomIn = Button(ctx).apply { text = "+" }
    private val level = TextView(ctx).apply { gravity = Gravity.CENTER }
    private val zoomOut = Button(ctx).apply { text = "−" }

    init {
        orientation = VERTICAL
        addView(zoomIn)
        addView(level)
        addView(zoomOut)
    }

    fun setOnZoomClickListener(l: OnZoomClickListener) {
        for ((b, step) in listOf(zoomIn to l::zoomIn, zoomOut to l::zoomOut)) {
            b.setOnClickListener {
                l.onZoomTouchDown()
                step()
            }
            b.setOnLongClickListener { l.consumeLongClick() }
        }
    }

    fun setZoomLevel(z: Int) {
        level.text = z.toString()
    }

    fun setIsZoomInEnabled(b: Boolean) {
        zoomIn.isEnabled = b
    }
}
