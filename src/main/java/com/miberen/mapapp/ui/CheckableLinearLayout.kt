package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout

/**
 * A list row that can be checked; checked rows are drawn activated.
 */
class CheckableLinearLayout(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs), Checkable {
    private var checked = false

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        isActivated = checked
    }

    override fun isChecked(): Boolean = checked

    override fun toggle() = setChecked(!checked)
}
