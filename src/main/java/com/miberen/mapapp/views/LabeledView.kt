package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import common.Ids
import widgets.WidgetIds
import R.MeasureValue
import R.OrientationSensor

/**
 * A field cell of the trip master: its label on top, the [valueView] in the middle, the unit below
 * and the action button (id ib_action) in the top corner. The cell is the root of a popup too.
 * Each part is a child of the cell itself: the trip master finds the cell one parent up from the
 * touched part.
 */
open class LabeledView(ctx: Context, attrs: AttributeSet?, val valueView: View) : FrameLayout(ctx, attrs) {
    val labelView = TextView(ctx)
    val unitView: TextView? = TextView(ctx)

    init {
        id = WidgetIds.popupRoot
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        unitView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(8, 4, 8, 4)
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(valueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = labelView.lineHeight
            bottomMargin = unitView.lineHeight
        })
        addView(unitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        addView(ImageButton(ctx).apply {
            id = Ids.ib_action
            setImageResource(android.R.drawable.ic_menu_more)
            background = null
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }
}

/**
 * A cell whose value is text: the value and its unit are set from a [MeasureValue] or a string.
 */
interface DetailView {
    val valueView: View
    val unitView: TextView?
    val bottomLeftIconView: View?

    fun setValue(value: MeasureValue?) {
        (valueView as TextView).text = value?.value
        unitView?.text = value?.unitText((valueView as TextView).context)
    }

    fun setValue(value: String?) {
        (valueView as TextView).text = value
    }

    /** Makes the value at least [length] characters wide. */
    fun setTypicalValueViewTextLength(length: Int) {
        (valueView as TextView).minEms = length
    }
}

/**
 * A view that takes over the content of another cell (the popup of an enlarged cell).
 */
interface SourceViewBinder {
    fun bindSourceView(source: View)
}

/**
 * A compass: turns with the device orientation ([orientation], once [isOrientationApplied]) and
 * shows the course to the destination when [setDestinationShown].
 */
interface CompassView {
    var courseToDestination: Float
    var distanceLabel: MeasureValue?
    var orientation: OrientationSensor?
    val isOrientationApplied: Boolean

    fun setDestinationShown(shown: Boolean)

    fun hasOrientation() = orientation != null
}

/**
 * A text whose size follows the room it has.
 */
class AdjustingTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs) {
    init {
        gravity = Gravity.CENTER
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12, 96, 2, TypedValue.COMPLEX_UNIT_SP)
    }
}

/**
 * The text cell of most fields.
 */
open class CLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    LabeledView(ctx, attrs, AdjustingTextView(ctx)), DetailView, SourceViewBinder {

    override val bottomLeftIconView: View?
        get() = null

    override fun bindSourceView(source: View) {
        if (source !is CLabel) return
        labelView.text = source.labelView.text
        unitView?.text = source.unitView?.text
        (valueView as TextView).text = (source.valueView as TextView).text
        (bottomLeftIconView as? TextView)?.text = (source.bottomLeftIconView as? TextView)?.text
    }
}

/**
 * A text cell with a note (such as the location provider) at its bottom left.
 */
class CLabelWithBottomLeftTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : CLabel(ctx, attrs) {
    override val bottomLeftIconView: View = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    init {
        addView(bottomLeftIconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
    }
}

/**
 * A text cell whose value takes several lines (coordinates).
 */
class MultilineCLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : CLabel(ctx, attrs)

/**
 * A text cell built in code (the summary field).
 */
class CSummaryLabel(ctx: Context) : CLabel(ctx)

/**
 * The speed in big digits with its unit.
 */
class ScrollableLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs) {
    private var unit = ""

    init {
        id = WidgetIds.popupRoot
        gravity = Gravity.CENTER
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 12, 120, 2, TypedValue.COMPLEX_UNIT_SP)
    }

    fun setSpeed(speed: Double) {
        text = String.format("%.1f %s", speed, unit)
    }

    fun setUnitLabel(label: String) {
        unit = label
    }
}
