package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import com.miberen.mapapp.ui.CompassWidget

/**
 * The compass cell: label, a compass rose and the compass unit.
 */
open class CompassViewBase(ctx: Context, attrs: AttributeSet?, style: Int) :
    LabeledView(ctx, attrs, CompassWidget(ctx, null, style)) {
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, CompassWidget.ROSE)
}

/** The compass cell with a flat scale. */
class FlatCompassBase(ctx: Context, attrs: AttributeSet?) : CompassViewBase(ctx, attrs, CompassWidget.TAPE)

typealias CCompassView2 = CompassViewBase

typealias CFlatCompassView = FlatCompassBase

/** An arrow to the destination. */
class CDirectionView(ctx: Context, attrs: AttributeSet?) : CompassWidget(ctx, attrs, DIRECTION)

/** The heading in digits. */
class NumericCompassView(ctx: Context, attrs: AttributeSet?) : CompassWidget(ctx, attrs, NUMERIC)
