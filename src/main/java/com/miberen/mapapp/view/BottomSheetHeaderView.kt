package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The header line of a bottom sheet, showing [headerText].
 */
class BottomSheetHeaderView(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs) {
    var headerText: CharSequence?
        get() = text
        set(value) {
            text = value
        }
}
