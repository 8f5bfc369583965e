package model

/**
 * A track: its segments, each a list of [TrackPoint]s.
 */
class Track {
    val segments = ArrayList<TrackSegment>()

    /** The track's entry in the track list, if it was read from there. */
    var listItem: ListItem? = null

    /** Name, times and totals of the track. */
    var activity: Activity2? = null

    fun addSegment(segment: TrackSegment?) {
        segment?.let { segments.add(it) }
    }

    fun segmentCount() = segments.size

    fun hasSegments() = segments.isNotEmpty()

    /** True when no segment holds a point. */
    val isEmpty: Boolean
        get() = segments.all { it.points.isNullOrEmpty() }

    fun isValid() = !isEmpty

    /** Ends the reading of the track: segments without points are dropped. */
    fun finish() {
        segments.removeAll { it.points.isNullOrEmpty() }
    }

    class TrackSegment {
        var name: String? = null
        var points: ArrayList<TrackPoint>? = ArrayList()

        fun addPoint(p: TrackPoint) {
            (points ?: ArrayList<TrackPoint>().also { points = it }).add(p)
        }
    }
}
