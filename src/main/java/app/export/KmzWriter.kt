package app.export

import model.Waypoint
import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes route for KMZ format.
 * This will create an intermediate file called "doc.kml" in the same directory as the given
 * output file.
 *
 * @param includePhotos if set to true then waypoint photos are included (if there are any)
 */
class KmzWriter(private val includePhotos: Boolean = false) : RouteWriter() {

    /**
     * The KML part is produced by this writer; this class only zips its output.
     */
    private val kmlWriter = KmlWriter()

    @Throws(FileNotFoundException::class)
    private fun addFileToZip(zip: ZipOutputStream, f: File, folder: String? = null) {
        val fis = FileInputStream(f)
        fis.use {
            // With a folder, the entry name gets that prefix, for example "files/photo.jpg".
            val entryName = if (folder == null) {
                f.name
            } else {
                folder + "/" + f.name
            }
            val entry = ZipEntry(entryName)
            // Each entry is closed after its bytes are copied, before the next one is opened.
            zip.putNextEntry(entry)
            fis.copyTo(zip)
            zip.closeEntry()
        }
    }

    /**
     * Implementation of an exporter that writes KML data and zip this file to KMZ.
     *
     * @param ctx The context.
     * @param outFile The output file for the KMZ file.
     */
    override fun export(
        ctx: Context,
        outFile: File,
        items: List<*>,
        cat: String?
    ): File {
        val parentDir = outFile.parentFile
        // The intermediate file sits next to the output and is overwritten on every export. It is
        // not deleted afterwards.
        val kmlFile = File(parentDir, "doc.kml")
        kmlWriter.export(ctx, kmlFile, items, cat)
        val zipOut = ZipOutputStream(FileOutputStream(outFile))
        zipOut.use {
            // doc.kml is always the first entry, and the only one when photos are excluded.
            addFileToZip(zipOut, kmlFile)
            if (!includePhotos) {
                return@use
            }

            for (wayPoint in items.filterIsInstance<Waypoint>()) {
                if (wayPoint.hasExtra("wp_photo_file")) {
                    // Only photo files that exist are added, under the "files" folder.
                    val photoFile = wayPoint.getExtra("wp_photo_file") as File?
                    if (photoFile?.exists() == true) {
                        addFileToZip(zipOut, photoFile, "files")
                    }
                }
            }
        }
        return outFile
    }
}
