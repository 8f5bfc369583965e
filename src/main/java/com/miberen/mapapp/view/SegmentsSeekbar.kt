package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.slider.RangeSlider

/**
 * A range of whole values ([valueLow]..[valueHigh] within [minValue]..[maxValue], e.g. zoom
 * levels) on Material's [RangeSlider]; the touched value shows in [indicatorView].
 */
class SegmentsSeekbar(ctx: Context, attrs: AttributeSet? = null) : RangeSlider(ctx, attrs) {

    interface SeekbarChangeListener {
        fun onSeekbarReleased()
        fun onHighChanged(valueHigh: Int)
        fun onLowChanged(valueLow: Int)
    }

    var indicatorView: SegmentsSeekbarTouchIndicatorView? = null
    private var listener: SeekbarChangeListener? = null

    init {
        stepSize = 1f
        setValues(0f, 1f)
        addOnChangeListener { _, _, fromUser ->
            if (fromUser) {
                indicatorView?.hintText = "$valueLow - $valueHigh"
                listener?.onLowChanged(valueLow)
                listener?.onHighChanged(valueHigh)
            }
        }
        addOnSliderTouchListener(object : OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) {}
            override fun onStopTrackingTouch(slider: RangeSlider) {
                indicatorView?.hintText = null
                listener?.onSeekbarReleased()
            }
        })
    }

    fun setSeekbarChangeListener(l: SeekbarChangeListener) {
        listener = l
    }

    var minValue: Int
        get() = valueFrom.toInt()
        set(v) = setRange(v, maxOf(v + 1, maxValue))

    var maxValue: Int
        get() = valueTo.toInt()
        set(v) = setRange(minOf(minValue, v - 1), v)

    var valueLow: Int
        get() = values[0].toInt()
        set(v) = setValues(v.toFloat().coerceIn(valueFrom, valueTo), values[1])

    var valueHigh: Int
        get() = values[1].toInt()
        set(v) = setValues(values[0], v.toFloat().coerceIn(valueFrom, valueTo))

    private fun setRange(min: Int, max: Int) {
        valueFrom = min.toFloat()
        valueTo = max.toFloat()
        setValues(values[0].coerceIn(valueFrom, valueTo), values[1].coerceIn(valueFrom, valueTo))
    }
}

/**
 * Shows the value the user touches on a [SegmentsSeekbar]; hidden while there is none.
 */
class SegmentsSeekbarTouchIndicatorView(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs) {
    var hintText: CharSequence? = null
        set(value) {
            field = value
            text = value
            visibility = if (value == null) INVISIBLE else VISIBLE
        }
}
