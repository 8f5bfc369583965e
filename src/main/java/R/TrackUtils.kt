package R

import model.Track
import model.Track.TrackSegment
import model.TrackPoint

/**
 * A list of static utility functions for the [Track].
 */
object TrackUtils {

    /**
     * Get all points from the `track`.
     * @param track The [Track] to get the points for.
     * @return A [ArrayList] of points or `null`.
     */
    fun getTrackPoints(track: Track): ArrayList<TrackPoint>? {
        // No segments returns null. Segments that have no points give an empty list instead.
        var pts: ArrayList<TrackPoint>? = null
        val segments = track.segments

        if (segments.size > 0) {
            pts = ArrayList()
            for (segment: TrackSegment in segments) {
                val segmentPts: List<TrackPoint>? = segment.points
                // Null or empty segment point lists are skipped.
                if (!segmentPts.isNullOrEmpty()) pts.addAll(segmentPts)
            }
        }
        return pts
    }


    /**
     * Compute the length in meter (m) of the track.
     * @param track The [Track] to compute the length for.
     * @return The length of the track in meter (m).
     */
    fun computeLength(track: Track?): Double {
        // use sum over all segments here, because the track could contain gaps
        // that should not be measured!
        var length = 0.0
        // A null or invalid track yields 0.0.
        if (track != null && track.isValid()) {
            for (segment: TrackSegment in track.segments) {
                val pts: List<TrackPoint>? = segment.points
                // Summing each segment on its own leaves out the distance between one segment's
                // end and the next segment's start.
                length += GeoUtils.pathLength(pts)
            }
        }

        return length
    }


    /**
     * The duration a track.
     * @param pts The list of [TrackPoint]s to compute the duration for.
     * @return The duration in milliseconds, or -1 for fewer than two points.
     */
    fun getDuration(pts: List<TrackPoint>?): Long {
        // The points are taken to be in time order. For example, times 1000 and 61000 give 60000.
        return if (pts == null || pts.size < 2) -1L
        else pts.last().time - pts.first().time
    }
}
