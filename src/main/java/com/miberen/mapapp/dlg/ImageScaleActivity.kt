/*
 * Shows one image in a scalable view, full size. The title, an image URL or a drawable resource
 * come from the intent extras. A drawable and a fullscreen flag can also be set through the
 * companion's static fields before launch. These fields outlive each instance, and onDestroy
 * detaches the static drawable from this view.
 */
package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.ScalableImageView

class ImageScaleActivity : BaseMapActivity() {

    companion object {
        private var drawable: Drawable? = null
        private var fullscreen = false

        fun setDrawable(newDrawable: Drawable?) {
            this.drawable = newDrawable
        }

        fun setFlag(newFlag: Boolean) {
            this.fullscreen = newFlag
        }
    }

    private lateinit var imgScaleView: ScalableImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            supportActionBar?.hide()
        }
        super.onCreate(savedInstanceState)

        setContentView(AppResourceIds.imageScaleLayout)
        imgScaleView = findViewById(ViewIds.imgScaleView)

        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("title")) {
                supportActionBar?.title = extras.getString("title")
            }

            if (extras.containsKey("bmp_url")) {
                val url = extras.getString("bmp_url")
                imgScaleView.setImageURL(url!!)
            }

            if (extras.containsKey("drawableResId")) {
                // If the extra is not an int, this gives -1.
                val resId = extras.getInt("drawableResId", -1)
                val drawable = ContextCompat.getDrawable(this, resId)
                imgScaleView.setImageDrawable(drawable)
            }
        }

        // This runs after the extras, so a static drawable replaces any URL or resource image.
        drawable?.let {
            imgScaleView.setImageDrawable(it)
        }
    }

    override fun onDestroy() {
        drawable?.let {
            // The static drawable outlives the activity. Its callback is cleared only when it
            // points at this view, so the destroyed view is not kept reachable, and another
            // instance's view is left alone.
            if (it.callback === imgScaleView) it.callback = null
        }
        super.onDestroy()
    }
}
