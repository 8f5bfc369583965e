package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that frees the bitmap it showed once it is given another.
 */
class ImageViewWRecycle @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs) {
    private var shown: Bitmap? = null

    override fun setImageBitmap(bm: Bitmap?) {
        val old = shown
        shown = bm
        super.setImageBitmap(bm)
        if (old != null && old !== bm) old.recycle()
    }
}
