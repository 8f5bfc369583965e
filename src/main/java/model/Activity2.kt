package model

/**
 * The info row of a track (or of a track folder): name, activity type, description, start time,
 * duration in ms (-1 when unknown), length in metres and number of segments.
 */
class Activity2 @JvmOverloads constructor(
    name: String?,
    var activity: String? = null,
    var description: String? = null,
    id: Long = -1L,
    isFolder: Boolean = false
) : ListItem(id, name, isFolder) {
    override var time = 0L
    var duration = -1L
    var length = 0.0
    var segmentCount = 0

    /** What the points carry: bit 1 times, 2 elevations, 4 accuracies, 8 speeds, 16 computed speeds. */
    var flags = 0

    fun hasDuration() = duration >= 0

    val isDurationUnknown: Boolean
        get() = !hasDuration()

    val subtitle: String?
        get() = description

    val badge: String?
        get() = activity

    fun setHasTimes(b: Boolean) = setFlag(1, b)
    fun setHasElevation(b: Boolean) = setFlag(2, b)
    fun setHasAccuracy(b: Boolean) = setFlag(4, b)
    fun setHasSpeed(b: Boolean) = setFlag(8, b)
    fun setSpeedComputed(b: Boolean) = setFlag(16, b)

    private fun setFlag(bit: Int, b: Boolean) {
        flags = if (b) flags or bit else flags and bit.inv()
    }
}
