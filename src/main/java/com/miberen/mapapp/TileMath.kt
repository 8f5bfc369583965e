/*
 * Computes quadtree tile relations: the four children one zoom level down, the parent one level
 * up, and a tile's position within its parent. The results go into caller-supplied objects so they
 * can be reused.
 */
package com.miberen.mapapp

class TileMath {
    class TileCoord(var tx: Long = 0, var ty: Long = 0, var zoom: Int = 0) {
        override fun equals(other: Any?): Boolean {
            return other is TileCoord && other.tx == tx && other.ty == ty && other.zoom == zoom
        }

        /**
         * Matches equals. Because the fields are mutable, changing a coordinate that is used as a
         * hash key breaks lookups.
         */
        override fun hashCode(): Int {
            var result = tx.hashCode()
            result = 31 * result + ty.hashCode()
            result = 31 * result + zoom
            return result
        }

        override fun toString(): String {
            return "tx: $tx, ty: $ty, z: $zoom"
        }
    }

    /**
     * Throws for arrays shorter than 4 and fills only the first four slots. Example: (3, 5, z2)
     * gives (6,10), (7,10), (6,11) and (7,11) at z3.
     */
    fun fillChildren(tileX: Long, tileY: Long, zoom: Int, children: Array<TileCoord>?): Array<TileCoord>? {
        if (children != null) {
            if (children.size < 4) {
                throw IllegalArgumentException("a tile has 4 children!")
            }
        }

        val childrenCoords: Array<TileCoord> = children ?: arrayOf(TileCoord(), TileCoord(), TileCoord(), TileCoord())
        childrenCoords[3].zoom = zoom + 1
        childrenCoords[2].zoom = childrenCoords[3].zoom
        childrenCoords[1].zoom = childrenCoords[2].zoom
        childrenCoords[0].zoom = childrenCoords[1].zoom

        childrenCoords[0].tx = tileX * 2
        childrenCoords[0].ty = tileY * 2

        childrenCoords[1].tx = childrenCoords[0].tx + 1
        childrenCoords[1].ty = childrenCoords[0].ty

        childrenCoords[2].tx = childrenCoords[0].tx
        childrenCoords[2].ty = childrenCoords[0].ty + 1

        childrenCoords[3].tx = childrenCoords[0].tx + 1
        childrenCoords[3].ty = childrenCoords[0].ty + 1

        return childrenCoords
    }

    /**
     * Halves the coordinates with integer division, so (7, 11, z3) gives (3, 5, z2). At zoom 0 it
     * returns false and leaves reuse unchanged.
     */
    fun toParent(tileX: Long, tileY: Long, zoom: Int, reuse: TileCoord): Boolean {
        if (zoom > 0) {
            reuse.tx = tileX / 2
            reuse.ty = tileY / 2
            reuse.zoom = zoom - 1
            return true
        }
        return false
    }

    /**
     * Stores the x and y parity, so (7, 10) gives [1, 0], the index-1 child in the order used by
     * fillChildren. reuse needs at least 2 slots.
     */
    fun computeQuadrant(tileX: Long, tileY: Long, reuse: IntArray): Boolean {
        reuse[0] = (tileX % 2).toInt()
        reuse[1] = (tileY % 2).toInt()
        return true
    }

    companion object {
    }
}
