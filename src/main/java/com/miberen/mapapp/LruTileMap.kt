/*
 * An access-ordered map: reads refresh entries, and once maxSize is passed the least recently used
 * bitmap is recycled and evicted.
 */
package com.miberen.mapapp

class LruTileMap(private val maxSize: Int) : LinkedHashMap<String, BitmapTileData>(maxSize, 1f, true) {

    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BitmapTileData>): Boolean {
        val remove = size > maxSize
        if (remove) {
            eldest.value?.recycle()
        }
        return remove
    }

    companion object
}
