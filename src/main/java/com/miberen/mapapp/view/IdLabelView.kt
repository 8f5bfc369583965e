package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A label of a list row that names an item by its id.
 */
class IdLabelView(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs)
