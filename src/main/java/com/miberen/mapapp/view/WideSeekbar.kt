package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * A seek bar over the full width with the chosen value as text beside it. What the positions
 * mean comes from its [valueMapper].
 */
class WideSeekbar(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    fun interface OnValueChangeListener<T> {
        fun onValueChanged(value: T, fromUser: Boolean)
    }

    /** Maps the positions 0..[steps] of the bar to values. */
    abstract class ValueMapper<T>(val steps: Int) {
        var onValueChangeListener: OnValueChangeListener<T>? = null
        abstract var position: Int
        abstract fun current(): T
        abstract fun text(): String
    }

    /** One position per item; [index] is the chosen one. */
    class StringValueMapper(private val items: List<String>, default: String) : ValueMapper<String>(items.size - 1) {
        var index = items.indexOf(default).coerceAtLeast(0)
        override var position: Int
            get() = index
            set(v) { index = v }
        override fun current() = items[index]
        override fun text() = current()
    }

    /** [value] from [min] to [max] in 100 steps. */
    class FloatValueMapper(private val min: Float, private val max: Float) : ValueMapper<Float>(100) {
        var value = min
        override var position: Int
            get() = ((value - min) / (max - min) * steps).toInt()
            set(v) { value = min + (max - min) * v / steps }
        override fun current() = value
        override fun text() = String.format("%.1f", value)
    }

    private val seekBar = SeekBar(ctx)
    private val valueText = TextView(ctx)

    var valueMapper: ValueMapper<*>? = null
        set(m) {
            field = m
            m ?: return
            seekBar.max = m.steps
            seekBar.progress = m.position
            valueText.text = m.text()
        }

    init {
        orientation = HORIZONTAL
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueText)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                val m = valueMapper ?: return
                if (!fromUser) return
                m.position = progress
                valueText.text = m.text()
                notify(m, fromUser)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    private fun <T> notify(m: ValueMapper<T>, fromUser: Boolean) {
        m.onValueChangeListener?.onValueChanged(m.current(), fromUser)
    }
}
