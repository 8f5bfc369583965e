package app.export

import android.content.Context
import com.miberen.mapapp.RouteFormats.RouteFormat
import res.ExportStrings
import java.io.File
import java.io.IOException

/**
 * Base of the file writers of waypoints, tracks and routes: [export] writes the [items] of the
 * kinds the writer knows (model.Waypoint, model.Track, model.RouteBundle; others are skipped)
 * into the output file. extra is the document name where a writer uses one.
 */
abstract class RouteWriter {

    @Throws(IOException::class)
    abstract fun export(ctx: Context, outFile: File, items: List<*>, extra: String? = null): File

    companion object {
        /** The writer of [format] (KMZ with the waypoints' photos when [includePhotos]); null for a format without one. */
        fun forFormat(ctx: Context, format: RouteFormat, includePhotos: Boolean = false): RouteWriter? = when (format) {
            RouteFormat.GPX -> GpxWriter(ctx.getString(ExportStrings.gpx_creator))
            RouteFormat.KML -> KmlWriter()
            RouteFormat.KMZ -> KmzWriter(includePhotos)
            else -> null
        }
    }
}
