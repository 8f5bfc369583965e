package reader

import header.MapFileHeaderInfo
import org.mapsforge.map.reader.MapFile
import java.io.File

/**
 * Reads the header of a Mapsforge map file with the Mapsforge library; throws when the file is
 * no map file.
 */
class MapFileReader(private val file: File) {

    fun readHeader(): MapFileHeaderInfo? {
        val mapFile = MapFile(file)
        try {
            val info = mapFile.mapFileInfo
            val b = info.boundingBox
            return MapFileHeaderInfo(MapFileHeaderInfo.Box(b.minLatitude, b.minLongitude, b.maxLatitude, b.maxLongitude), info.comment)
        } finally {
            mapFile.close()
        }
    }
}
