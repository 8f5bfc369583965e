package app.detail

import android.content.Context
import feature.FeatureCollection
import java.io.File

/**
 * Writes a [FeatureCollection] to a file.
 */
interface Exporter {
    fun export(ctx: Context, outFile: File, item: FeatureCollection): File
}
