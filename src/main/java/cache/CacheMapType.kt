package cache

/**
 * What a map is cached along ("cacheMapType" of CacheMapSpecifyZoomActivity, by ordinal).
 */
enum class CacheMapType {
    Track, Route
}
