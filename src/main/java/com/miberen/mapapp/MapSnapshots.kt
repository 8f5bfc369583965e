/*
 * Holds two extension functions on BaseMapActivity that render the map view into an ARGB_8888
 * bitmap on the IO dispatcher and then act on the result on the main thread. One prints the bitmap
 * and the other saves it as a PNG. Each launches in a fresh main-dispatcher scope and keeps any
 * thrown exception in a local for the error toast. Each also checks that the activity is still
 * usable before touching the UI. The export additionally sets ExportFragment's busy flag before
 * the work and clears it afterwards.
 */
@file:JvmName("MapSnapshots")

package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.print.PrintHelper
import dialogs.SelectionDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ExportStrings
import R.ActivityChecks
import R.AppLog
import R.ErrorMessages
import util.ExportFragment
import R.FragmentLauncher
import java.io.File
import java.io.FileOutputStream

/**
 * Renders the map view into a bitmap and hands it to the print framework.
 */
fun BaseMapActivity.printMapView() {

    // This scope is not tied to the activity's lifecycle, which is why the usability check follows
    // the background work.
    CoroutineScope(Dispatchers.Main).launch {
        var exception: Exception? = null

        // A null bitmap means rendering failed, and exception then holds the cause.
        val bitmap: Bitmap? = withContext(Dispatchers.IO) {
            try {
                val view = mapView as View
                val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                mapView.renderToBitmap(b)
                b
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
                exception = e
                null
            }
        }

        if (ActivityChecks.isUsable(this@printMapView)) {
            if (bitmap != null) {
                val ph = PrintHelper(this@printMapView)
                ph.scaleMode = PrintHelper.SCALE_MODE_FIT
                // The bitmap is recycled in the completion callback, once the print framework no
                // longer needs it.
                ph.printBitmap(getString(ExportStrings.printJobTitle), bitmap) { bitmap.recycle() }
            } else {
                // The toast text comes from the captured exception through ErrorMessages.
                Toast.makeText(this@printMapView, exception?.let { ErrorMessages.getMessage(it, this@printMapView) }, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}

/**
 * Renders the map view into a PNG file and offers the follow-up choices on success.
 */
fun BaseMapActivity.exportMapToFile(outFile: File) {
    ExportFragment.setBusy(this, true)
    CoroutineScope(Dispatchers.Main).launch {
        val view = mapView as View
        var exception: Exception? = null

        val success = withContext(Dispatchers.IO) {
            try {
                // createBitmap throws on a zero width or height; inside the try, busy is cleared.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                mapView.renderToBitmap(bitmap)
                // written is compress's boolean result, and use closes the stream even if compress
                // throws.
                val written = FileOutputStream(outFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                bitmap.recycle();
                written
            } catch (e: Exception) {
                AppLog.logErrorTagged(e)
                exception = e
                false
            }
        }
        // Busy is cleared on both the success and the failure path, before the activity check, so
        // it resets even if the activity is gone.
        ExportFragment.setBusy(this@exportMapToFile, false)

        if (ActivityChecks.isUsable(this@exportMapToFile)) {
            if (success) {
                val sf = SelectionDialogFragment()
                // The dialog gets an action code and the two export choice labels, in that order,
                // as its selectable items.
                sf.arguments = Bundle().apply {
                    putInt("action", 323)
                    putStringArray("slct.arr", arrayOf(this@exportMapToFile.getString(ResourceIds.exportChoiceFirst), this@exportMapToFile.getString(ResourceIds.exportChoiceSecond)))
                }
                FragmentLauncher.launch(this@exportMapToFile, sf)
            } else {
                // On failure, or when compress returns false, a short toast shows the message
                // derived from the exception, if there was one.
                Toast.makeText(this@exportMapToFile, exception?.let { ErrorMessages.getMessage(it, this@exportMapToFile) }, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
