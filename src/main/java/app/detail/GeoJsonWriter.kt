/*
 * Serializes a FeatureCollection through its own toJson, writes the text to the given file and
 * returns that same file. FileOutputStream replaces any earlier contents of the file.
 */
package app.detail

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import feature.FeatureCollection

/**
 * Export features to GeoJson.
 */
class GeoJsonWriter : Exporter {
    override fun export(ctx: Context, outFile: File, item: FeatureCollection): File {
        val gson = item.toJson()
        val s = gson.toString()
        BufferedWriter(OutputStreamWriter(FileOutputStream(outFile))).use { w ->
            w.write(s)
        }
        return outFile
    }
}
