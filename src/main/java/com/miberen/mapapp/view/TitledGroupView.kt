package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A group of rows under a title (the first child), stacked vertically.
 */
class TitledGroupView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {
    init {
        orientation = VERTICAL
    }
}
