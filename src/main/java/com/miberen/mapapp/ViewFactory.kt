/*
 * Turns an integer view kind into a created view, a numeric category and a view class, using three
 * separate when-expressions that list the same groups of kinds. Most kinds inflate a layout
 * resource, kinds 20 and 64 are constructed in code, and any kind not listed falls back to the
 * plain label.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ui.CompassWidget
import com.miberen.mapapp.views.CCompassView2
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.CSummaryLabel
import com.miberen.mapapp.views.CompassViewBase
import com.miberen.mapapp.views.FlatCompassBase
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView
import com.miberen.mapapp.views.ScrollableLabel
import resources.LayoutRes

class ViewFactory(private val inflater: LayoutInflater) {

    /**
     * Inflates with a null root, so the view comes back with no parent. For example, kind 3006
     * gives the multiline layout and kind 99 gives the plain label.
     */
    fun createView(ctx: Context, viewKind: Int): View {
        return when (viewKind) {
            // Kinds 56 and 57 share this layout.
            7, 8, 33, 56, 57 -> inflater.inflate(LayoutRes.labelWithBottomLeft, null)
            // The cast throws ClassCastException if the inflated layout's root is not of that
            // class.
            16 -> inflater.inflate(LayoutRes.directionView, null) as CDirectionView
            18 -> inflater.inflate(LayoutRes.flatCompassView, null) as CFlatCompassView
            19 -> inflater.inflate(LayoutRes.compassView2, null) as CCompassView2
            20 -> CSummaryLabel(ctx)
            22 -> inflater.inflate(LayoutRes.scrollableLabel, null)
            23, 40, 41, 52, 62,
            2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992,
            100000 -> inflater.inflate(LayoutRes.multilineLabel, null)
            55 -> inflater.inflate(LayoutRes.numericCompassView, null)
            64 -> CompassWidget(ctx, null)
            else -> inflater.inflate(LayoutRes.label, null)
        }
    }

    /**
     * Sorts kinds into categories. Kinds 12 and 30 give 1, and the compass, direction, summary,
     * scrollable and multiline kinds give 2. Every other value gives 0, including 7 and 56.
     */
    fun getViewKind(viewKindVal: Int): Int {
        return when (viewKindVal) {
            12, 30 -> 1

            16, 18, 19, 20, 22, 23, 40, 41, 52, 55, 62,
            2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992,
            100000 -> 2

            else -> 0
        }
    }

    /**
     * Any kind not listed here, such as 12, resolves to CLabel.
     */
    fun getViewClass(viewKind: Int): Class<*> {
        return when (viewKind) {
            7, 8, 33, 56, 57 -> CLabelWithBottomLeftTextView::class.java
            16 -> CDirectionView::class.java
            18 -> FlatCompassBase::class.java
            19 -> CompassViewBase::class.java
            20 -> CSummaryLabel::class.java
            22 -> ScrollableLabel::class.java

            23, 40, 41, 52, 62,
            2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992,
            100000 -> MultilineCLabel::class.java

            55 -> NumericCompassView::class.java

            64 -> CompassWidget::class.java

            else -> CLabel::class.java
        }
    }
}
