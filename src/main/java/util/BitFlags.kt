package util

/**
 * Tests of state bit masks (such as the tracking service's state).
 */
object BitFlags {
    /** True when [value] has any bit of [mask] set. */
    fun hasFlags(value: Int, mask: Int): Boolean = value and mask != 0
}
