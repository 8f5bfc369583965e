/*
 * Adds small extension helpers: closing an open database, drawing paths to screen points,
 * converting a Location to a GeoPoint, and writing a text entry into a zip stream.
 */
package R

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.location.Location
import geo.GeoPoint
import geo.ScreenPoint
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * If open, just close.
 */
fun SQLiteDatabase.closeIfOpen() {
    if (this.isOpen) {
        this.close()
    }
}

fun Path.lineTo(p: ScreenPoint) {
    lineTo(p.x, p.y)
}

fun Path.moveTo(p: ScreenPoint) {
    moveTo(p.x, p.y)
}

fun Location.toGeoPoint(): GeoPoint {
    return GeoPoint(this.latitude, this.longitude)
}

fun ZipOutputStream.writeTextEntry(entryName: String, txt: String) {
    putNextEntry(ZipEntry(entryName))
    // Text is written as UTF-8, and use closes only the byte stream, so the zip stream stays open
    // for further entries.
    txt.byteInputStream(Charsets.UTF_8).use { its -> its.copyTo(this) }
    closeEntry()
}
