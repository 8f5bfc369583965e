package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * Entry of a whole number in [minVal]..[maxVal] ([value]); changes go to the
 * [ValueChangedListener].
 */
class NumberEditView(ctx: Context, attrs: AttributeSet? = null) : NumberPicker(ctx, attrs) {

    interface ValueChangedListener {
        fun onValueChanged(value: Int)
    }

    var minVal: Int
        get() = minValue
        set(v) {
            minValue = v
        }

    var maxVal: Int
        get() = maxValue
        set(v) {
            maxValue = v
        }

    fun setValueChangedListener(listener: ValueChangedListener) {
        setOnValueChangedListener { _, _, newVal -> listener.onValueChanged(newVal) }
    }
}
