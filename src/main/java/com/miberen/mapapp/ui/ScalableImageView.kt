package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import R.AppLog
import R.Downloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * An image that fits the view at first and is zoomed with two fingers and moved with one.
 * [setImageURL] loads the picture of a file path, a file or content URI or a web address.
 */
class ScalableImageView(ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs) {

    private val matrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            imageMatrix = matrix
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (width > 0) fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    private fun fit() {
        val d = drawable ?: return
        matrix.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        imageMatrix = matrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !scaleDetector.isInProgress) {
            matrix.postTranslate(event.x - lastX, event.y - lastY)
            imageMatrix = matrix
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    fun setImageURL(url: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val uri = Uri.parse(url)
                    when (uri.scheme) {
                        null -> File(url).inputStream()
                        "http", "https" -> Downloader.connectUrl(url).openStream()
                        else -> context.contentResolver.openInputStream(uri)
                    }?.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    AppLog.logErrorTagged(e)
                    null
                }
            }
            bitmap?.let { setImageBitmap(it) }
        }
    }
}
