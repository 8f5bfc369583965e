/*
 * Thread-safe tile bitmap cache holding twice the given size. clear recycles every bitmap before
 * emptying the map and then asks for garbage collection.
 */
package com.miberen.mapapp

class TileBitmapMemoryCache(cacheSize: Int) : ResultCache {
    private val cache: LruTileMap = LruTileMap(cacheSize * 2)

    override fun put(aUrl: String, bmp: BitmapTileData) {
        synchronized(cache) {
            cache.put(aUrl, bmp)
        }
    }

    fun get(tileHash: String): BitmapTileData? {
        synchronized(cache) {
            return cache[tileHash]
        }
    }

    override fun clear() {
        synchronized(cache) {
            val it: Iterator<BitmapTileData> = cache.values.iterator()
            while (it.hasNext()) {
                it.next().recycle()
            }
            cache.clear()
            System.gc()
        }
    }
}
