package header

/**
 * The header of a Mapsforge map file: its area and title (the file's comment).
 */
class MapFileHeaderInfo(val boundingBox: Box, val title: String?) {
    class Box(val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double)
}
