package utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.miberen.mapapp.dlg.ImageScaleActivity
import java.io.File

/**
 * Opens a photo (e.g. of a waypoint) in the app's image viewer [ImageScaleActivity].
 */
object PhotoOpener {

    fun uriFor(ctx: Context, file: File): Uri = Uri.fromFile(file)

    fun openFile(ctx: Context, uri: Uri) {
        ctx.startActivity(Intent(ctx, ImageScaleActivity::class.java).apply {
            putExtra("title", uri.lastPathSegment)
            putExtra("bmp_url", uri.toString())
            if (ctx !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
