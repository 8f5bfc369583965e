package app.export

import android.content.Context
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
}
