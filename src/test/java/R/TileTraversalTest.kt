package R

import geo.BoundingBox
import geo.BoundingBox2
import geo.MgrsPoint
import proj.CoordinateSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TileTraversalTest {
    private class Collector(private val limit: Int = Int.MAX_VALUE) : TileTraversal.TileCallback {
        val tiles = ArrayList<Triple<Long, Long, Int>>()
        val bounds = ArrayList<String>()
        var finished = false
        override fun onTile(x: Long, y: Long, z: Int) { tiles += Triple(x, y, z) }
        override fun onBounds(zoom: Int, startX: Long, endX: Long, startY: Long, endY: Long) { bounds += "$zoom:$startX-$endX,$startY-$endY" }
        override fun onFinish() { finished = true }
        override fun isCancelled() = tiles.size >= limit
    }

    // Around Oslo: at zoom 10 the city centre is tile 542/297.
    private val oslo = BoundingBox(60.0, 10.9, 59.8, 10.6)

    @Test
    fun tilesOverABoxAreCountedAndWalkedInEveryOrder() {
        val zxy = Collector().also { TileTraversal(TileTraversal.TraversalType.ZXY).traverse(oslo, 10, 12, it) }
        assertEquals("10:542-543,297-298", zxy.bounds[0])
        assertTrue(Triple(542L, 297L, 10) in zxy.tiles)
        assertEquals(TileTraversal().countTiles(oslo, 10, 12), zxy.tiles.size.toLong())
        assertEquals(zxy.tiles.size, zxy.tiles.toSet().size)
        assertTrue(zxy.finished)

        val radial = Collector().also { TileTraversal(TileTraversal.TraversalType.RADIAL).traverse(oslo, 10, 12, it) }
        assertEquals(zxy.tiles.toSet(), radial.tiles.toSet())
        assertEquals(zxy.tiles.size, radial.tiles.size)

        val zyx = Collector().also { TileTraversal(TileTraversal.TraversalType.ZYX).traverse(oslo, 10, 12, it) }
        assertEquals(zxy.tiles.toSet(), zyx.tiles.toSet())
    }

    @Test
    fun cancellingStopsTheWalkButStillFinishes() {
        val c = Collector(limit = 3).also { TileTraversal().traverse(BoundingBox.worldBounds(), 0, 5, it) }
        assertEquals(3, c.tiles.size)
        assertTrue(c.finished)
        assertEquals(4L, TileTraversal().countTiles(BoundingBox.worldBounds(), 1, 1))
    }

    @Test
    fun utm33GridOfTheHistoricalMapConvertsBothWays() {
        val cs = CoordinateSystem(25833, BoundingBox2(-86671.0, 6432680.0, 1120670.0, 7968880.0, 25833))
        val p = cs.lonLatToProjected(15.0, 0.0, MgrsPoint())
        assertEquals(500000.0, p.x, 1e-3)
        assertEquals(0.0, p.y, 1e-3)
        val px = cs.lonLatToPixel(10.75, 59.91, 3, 256, MgrsPoint())
        val back = cs.pixelToLonLat(px.x, px.y, 3, 256, MgrsPoint())
        assertEquals(59.91, back.latitude, 1e-9)
        assertEquals(10.75, back.longitude, 1e-9)
    }
}
