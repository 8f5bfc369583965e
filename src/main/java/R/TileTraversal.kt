/*
 * Walks every map tile that covers a bounding box, at each zoom from minZoom to maxZoom. The walk
 * can go column by column, row by row, or in a spiral out from the box centre. The Projection
 * sampler turns the box corners into tile indices for each level. For each level the callback gets
 * onBounds first, then onTile for each tile. isCancelled is checked before each level and each
 * tile, and onFinish is called once at the end, even after a cancel. countTiles gives the total
 * for the same box without walking it.
 */
package R

import geo.BoundingBox
import geo.GeoPoint
import geo.MgrsPoint
import geo.TileRange
import projection.DefaultSampler
import projection.Projection
import kotlin.math.abs

class TileTraversal(
    private val type: TileTraversal.TraversalType = TileTraversal.TraversalType.ZXY,
    sampler: Projection? = null
) {
    private var cache = HashMap<Any, Any>()

    private var sampler: Projection =
        sampler
            ?: DefaultSampler()

    private fun traverseZxy(
        nw: GeoPoint,
        se: GeoPoint,
        minZoom: Int,
        maxZoom: Int,
        callback: TileCallback,
        tileSize: Int
    ) {
        // If minZoom is greater than maxZoom, no level runs, but onFinish is still called.
        var level = minZoom
        outer@ while (level <= maxZoom) {
            if (callback.isCancelled()) {
                break
            }
            val p0 = TileRange()
            // One TileRange is reused. Its values are copied out before the south-east corner
            // overwrites it. The north-west corner gives the start indices and the south-east
            // corner gives the end indices. If a start is above its end, that loop simply does
            // nothing.
            sampler.lonLatToTile(nw.longitude, nw.latitude, level, tileSize, p0, true)
            var startX = p0.x
            var startY = p0.y

            sampler.lonLatToTile(se.longitude, se.latitude, level, tileSize, p0, true)
            var endX = p0.x
            var endY = p0.y

            // The level's index ranges are reported before any of its tiles.
            callback.onBounds(level, startX, endX, startY, endY)

            var x = startX
            while (x <= endX) {
                if (callback.isCancelled()) {
                    // The labelled break leaves every remaining level but still reaches onFinish.
                    break@outer
                }
                var y = startY
                while (y <= endY) {
                    if (callback.isCancelled()) {
                        break@outer
                    }
                    // x is the outer loop, so for a 2×2 range the order is (0,0), (0,1), (1,0),
                    // (1,1).
                    callback.onTile(x, y, level)
                    y++
                }
                x++
            }
            level++
        }
        callback.onFinish()
    }

    private fun traverseZyx(
        nw: GeoPoint,
        se: GeoPoint,
        minZoom: Int,
        maxZoom: Int,
        callback: TileCallback,
        tileSize: Int
    ) {

        var level = minZoom
        outer@ while (level <= maxZoom) {
            if (callback.isCancelled()) {
                break
            }
            val t0 = TileRange()
            sampler.lonLatToTile(nw.longitude, nw.latitude, level, tileSize, t0, true)
            var startX = t0.x
            var startY = t0.y

            sampler.lonLatToTile(se.longitude, se.latitude, level, tileSize, t0, true)
            var endX = t0.x
            var endY = t0.y

            callback.onBounds(level, startX, endX, startY, endY)

            // Rows are the outer loop here, so the same 2×2 range goes (0,0), (1,0), (0,1), (1,1).
            var y = startY
            while (y <= endY) {
                if (callback.isCancelled()) {
                    break@outer
                }
                var x = startX
                while (x <= endX) {
                    if (callback.isCancelled()) {
                        break@outer
                    }
                    callback.onTile(x, y, level)
                    x++
                }
                y++
            }
            level++
        }
        callback.onFinish()
    }

    private fun traverseRadial(
        bb: BoundingBox, nw: GeoPoint, se: GeoPoint,
        minZoom: Int, maxZoom: Int,
        callback: TileCallback,
        tileSize: Int
    ) {
        // A single walker is reused across all levels. posX and posY are read as offsets from the
        // centre tile after each next().
        val walker = SpiralWalker()
        val center = bb.center()
        var stop: Boolean

        var level = minZoom
        outer@ while (level <= maxZoom) {
            if (callback.isCancelled()) {
                break
            }
            val t0 = TileRange()
            // first and last tiles only need to cover the actual bounding box
            sampler.lonLatToTile(nw.longitude, nw.latitude, level, tileSize, t0, true)
            var startX = t0.x
            var startY = t0.y

            sampler.lonLatToTile(se.longitude, se.latitude, level, tileSize, t0, true)
            var endX = t0.x
            var endY = t0.y

            callback.onBounds(level, startX, endX, startY, endY)

            // walk outwards starting from center
            sampler.lonLatToTile(center.longitude, center.latitude, level, tileSize, t0, true)
            val cx = t0.x
            val cy = t0.y
            // The centre tile is reported before the spiral steps and without the box check.
            callback.onTile(cx, cy, level)
            stop = false
            do {
                if (callback.isCancelled()) {
                    break@outer
                }
                walker.next()
                val x = cx + walker.posX
                val y = cy + walker.posY

                // A spiral step that lands outside the box is skipped and not reported.
                if (x in startX..endX && y >= startY && y <= endY) {
                    callback.onTile(x, y, level)
                } else {
                    // stop once the spiral has left the box on all four sides
                    if (x < startX) walker.isStarted = true
                    if (x > endX) walker.isPaused = true
                    if (y < startY) walker.isLooping = true
                    if (y > endY) walker.isDone = true
                    // The loop ends only after steps have fallen past all four sides, which is
                    // when the spiral has grown beyond the whole box.
                    stop = walker.isStarted
                            && walker.isPaused
                            && walker.isLooping
                            && walker.isDone
                }
            } while (!stop)
            // reset runs after each level, before the next level starts its spiral.
            walker.reset()
            level++
        }
        callback.onFinish()
    }

    fun countTiles(bbox: BoundingBox, minZoom: Int, maxZoom: Int, tileSize: Int = SHIFT): Long {
        var count: Long = 0
        val nw = GeoPoint()
        bbox.getNorthWest(nw)
        val se = GeoPoint()
        bbox.getSouthEast(se)

        // Unlike traverse, which uses lonLatToTile, this goes through projected coordinates and
        // then projectedToTile.
        val mgrsNw = sampler.lonLatToProjected(nw.longitude, nw.latitude, MgrsPoint())
        val mgrsSe = sampler.lonLatToProjected(se.longitude, se.latitude, MgrsPoint())

        val p0 = TileRange()
        val p1 = TileRange()

        for (level in minZoom..maxZoom) {
            sampler.projectedToTile(mgrsNw.x, mgrsNw.y, level, tileSize, p0, true)
            sampler.projectedToTile(mgrsSe.x, mgrsSe.y, level, tileSize, p1, true)
            // Each level adds (|Δx|+1)·(|Δy|+1). For example, x 3..5 and y 10..11 add 3·2 = 6.
            // Because of abs, the order of the corners does not matter, and the running sum is a
            // Long.
            count += (abs(p1.x - p0.x) + 1) * (abs(p1.y - p0.y) + 1)
        }
        return count
    }

    fun setSampler(sampler: Projection) {
        // Later traverse and countTiles calls use the new projection.
        this.sampler = sampler
    }

    fun setFlag(flag: Boolean) {
    }

    /**
     * Every callback runs on the caller's thread, inside this call.
     */
    fun traverse(bbox: BoundingBox, minZoom: Int, maxZoom: Int, callback: TileCallback, tileSize: Int = SHIFT) {
        val nw = GeoPoint()
        bbox.getNorthWest(nw)
        val se = GeoPoint()
        bbox.getSouthEast(se)

        when (type) {
            TileTraversal.TraversalType.ZXY -> traverseZxy(nw, se, minZoom, maxZoom, callback, tileSize)
            TileTraversal.TraversalType.ZYX -> traverseZyx(nw, se, minZoom, maxZoom, callback, tileSize)
            TileTraversal.TraversalType.RADIAL -> traverseRadial(bbox, nw, se, minZoom, maxZoom, callback, tileSize)
        }
    }

    enum class TraversalType {
        ZXY, ZYX, RADIAL
    }

    interface TileCallback {
        fun onTile(x: Long, y: Long, z: Int)
        fun onBounds(zoom: Int, startX: Long, endX: Long, startY: Long, endY: Long)
        fun onFinish()
        fun isCancelled(): Boolean
    }

    companion object {
        /**
         * Default tileSize handed to the sampler when the caller gives none.
         */
        const val SHIFT: Int = 256
    }

}
