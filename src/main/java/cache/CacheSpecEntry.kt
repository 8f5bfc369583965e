package cache

import com.miberen.mapapp.TiledMapLayer

/**
 * One cache spec of a layer, as [TiledMapLayer.getCacheSpecs] lists them.
 */
class CacheSpecEntry(val spec: TiledMapLayer.CacheSpec)
