package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out in a grid of equal cells ([setCols] x [setRows]); each child's
 * [LayoutParams] name its column and row, its margins are kept inside the cell.
 */
class AGridLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ViewGroup(ctx, attrs) {
    private var cols = 1
    private var rows = 1

    class LayoutParams(val col: Int, val row: Int) : MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    fun setCols(cols: Int) {
        this.cols = cols.coerceAtLeast(1)
        requestLayout()
    }

    fun setRows(rows: Int) {
        this.rows = rows.coerceAtLeast(1)
        requestLayout()
    }

    /** Writes the column and row of [v] into [pos]; false when [v] is no cell of this grid. */
    fun getViewPosition(v: View, pos: IntArray): Boolean {
        val lp = v.layoutParams as? LayoutParams ?: return false
        if (v.parent !== this) return false
        pos[0] = lp.col
        pos[1] = lp.row
        return true
    }

    fun getView(col: Int, row: Int): View? = (0 until childCount).map { getChildAt(it) }
        .firstOrNull { (it.layoutParams as? LayoutParams)?.let { lp -> lp.col == col && lp.row == row } == true }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams = LayoutParams(0, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val lp = c.layoutParams as MarginLayoutParams
            c.measure(MeasureSpec.makeMeasureSpec((w - paddingLeft - paddingRight) / cols - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((h - paddingTop - paddingBottom) / rows - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cw = (r - l - paddingLeft - paddingRight) / cols
        val ch = (b - t - paddingTop - paddingBottom) / rows
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val lp = c.layoutParams as? LayoutParams ?: continue
            val x = paddingLeft + lp.col * cw + lp.leftMargin
            val y = paddingTop + lp.row * ch + lp.topMargin
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
        }
    }
}
