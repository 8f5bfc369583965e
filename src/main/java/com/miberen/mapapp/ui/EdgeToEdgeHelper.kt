package com.miberen.mapapp.ui

import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Edge-to-edge display (Android 15 and later draws the app under the system bars): keeps views
 * clear of the bars.
 */
object EdgeToEdgeHelper {

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= 35

    /** Pads [view] by the system bars' insets. */
    fun installInsetsListener(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }
}
