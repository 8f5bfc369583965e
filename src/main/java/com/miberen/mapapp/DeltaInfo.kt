package com.miberen.mapapp

/**
 * An estimate of the arrival at the goto target: the arrival [time] (ms since 1970) and the time
 * left ([duration], ms); [kind] tells how it was found.
 */
class DeltaInfo(val time: Long, private val duration: Long, val kind: Kind = Kind.TimeDelta) {

    /** TimeDelta: estimated from the distance left and the average speed. */
    enum class Kind { TimeDelta }

    val isValid: Boolean
        get() = time > 0

    fun duration() = duration
}
