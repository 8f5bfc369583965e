package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * The picture of a list row that doubles as its check box: a checked view is shown on the
 * selection colour.
 */
class SelectableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs), Checkable {

    private var checked = false

    /** The picture itself. */
    val imageView get() = this

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        setBackgroundColor(if (checked) ContextCompat.getColor(context, R.color.list_selection) else 0)
    }

    override fun toggle() {
        isChecked = !checked
    }
}
