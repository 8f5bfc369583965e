package app.export

import java.io.FileNotFoundException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a KMZ file: the first .kml entry of the zip, with [KmlReader].
 */
class KmzReader : RouteReader() {

    override fun read(input: InputStream, sink: TrackSink) {
        val zip = ZipInputStream(input)
        var entry = zip.nextEntry
        while (entry != null) {
            if (!entry.isDirectory && entry.name.endsWith(".kml", true)) {
                KmlReader().read(zip, sink)
                return
            }
            entry = zip.nextEntry
        }
        throw FileNotFoundException("doc.kml")
    }
}
