package com.miberen.mapapp

/**
 * The icon of the track recording command: stop while a track is recorded, else record.
 */
object TrackingIcons {
    fun getIcon(state: Int): Int =
        if (state and TrackingService.STATE_RECORDING != 0) R.drawable.ic_track_stop else R.drawable.ic_track_record
}
