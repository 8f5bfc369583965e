package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.views.CompassView
import widgets.WidgetIds
import R.MeasureValue
import R.OrientationSensor
import kotlin.math.min

/**
 * Draws the device heading from an [OrientationSensor], in one of four [style]s: a compass rose,
 * a flat scale, an arrow to the destination or the heading in digits. The course to the
 * destination (degrees from north) is marked when shown.
 */
open class CompassWidget @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, private val style: Int = ROSE
) : View(ctx, attrs), CompassView, OrientationSensor.OrientationListener {

    companion object {
        const val ROSE = 0
        const val TAPE = 1
        const val DIRECTION = 2
        const val NUMERIC = 3
        private val NAMES = arrayOf("N", "E", "S", "W")
    }

    private var heading = 0f
    private var destinationShown = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override var courseToDestination = 0f
    override var distanceLabel: MeasureValue? = null
    final override var isOrientationApplied = false
        private set
    override var orientation: OrientationSensor? = null
        set(value) {
            if (isAttachedToWindow) field?.stop(this)
            field = value
            if (isAttachedToWindow) startOrientation()
        }

    init {
        id = WidgetIds.popupRoot
    }

    override fun setDestinationShown(shown: Boolean) {
        destinationShown = shown
        invalidate()
    }

    private fun startOrientation() {
        isOrientationApplied = orientation?.start(this) == OrientationSensor.StartResult.OK
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startOrientation()
    }

    override fun onDetachedFromWindow() {
        orientation?.stop(this)
        isOrientationApplied = false
        super.onDetachedFromWindow()
    }

    override fun onOrientation(value: Float, accuracy: Int) {
        heading = value
        invalidate()
    }

    override fun onAccuracy(accuracy: Int) {}

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = min(w, h) / 2f * 0.9f
        paint.textSize = r / 4f
        paint.color = Color.DKGRAY
        val course = courseToDestination - heading
        when (style) {
            NUMERIC -> canvas.drawText("%.0f°".format(heading), w / 2, h / 2 + paint.textSize / 3, paint.apply { textSize = r })
            TAPE -> {
                // 180° across the width, the heading in the middle
                val perDegree = w / 180f
                for (deg in 0 until 360 step 15) {
                    val d = ((deg - heading + 540f) % 360f) - 180f
                    if (d < -90 || d > 90) continue
                    val x = w / 2 + d * perDegree
                    canvas.drawLine(x, 0f, x, if (deg % 90 == 0) h / 2 else h / 4, paint)
                    if (deg % 90 == 0) canvas.drawText(NAMES[deg / 90], x, h * 0.8f, paint)
                }
                paint.color = Color.RED
                canvas.drawLine(w / 2, 0f, w / 2, h, paint)
                if (destinationShown) {
                    val d = ((course + 540f) % 360f) - 180f
                    canvas.drawCircle(w / 2 + d.coerceIn(-90f, 90f) * perDegree, h / 2, r / 10, paint.apply { color = Color.BLUE })
                }
            }
            else -> {
                canvas.save()
                canvas.translate(w / 2, h / 2)
                if (style == ROSE) {
                    paint.style = Paint.Style.STROKE
                    canvas.drawCircle(0f, 0f, r, paint)
                    paint.style = Paint.Style.FILL
                    canvas.save()
                    canvas.rotate(-heading)
                    for (i in 0..3) {
                        canvas.drawText(NAMES[i], 0f, -r * 0.7f, paint.apply { color = if (i == 0) Color.RED else Color.DKGRAY })
                        canvas.rotate(90f)
                    }
                    canvas.restore()
                }
                if (destinationShown || style == DIRECTION) {
                    canvas.rotate(course)
                    paint.color = Color.BLUE
                    paint.strokeWidth = r / 12
                    canvas.drawLine(0f, r * 0.6f, 0f, -r * 0.6f, paint)
                    canvas.drawCircle(0f, -r * 0.6f, r / 8, paint)
                }
                canvas.restore()
            }
        }
        distanceLabel?.takeIf { destinationShown }?.let {
            canvas.drawText(it.format(context), w / 2, h - 4, paint.apply { color = Color.BLACK; textSize = r / 5 })
        }
    }
}
