package com.miberen.mapapp

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import util.BitFlags

/**
 * A screen that works with the tracking service: it keeps the service's binder while bound and
 * offers the tracking commands of the service's state.
 */
abstract class TrackingServiceClientActivity : AppCompatActivity() {

    private var trackingService: TrackingService.TrackingBinder? = null

    fun getTrackingService(): TrackingService.TrackingBinder? = trackingService

    fun setTrackingService(service: TrackingService.TrackingBinder?) {
        trackingService = service
    }

    /**
     * Adds the commands for the tracking [state]: "stop goto" while a goto target is followed.
     */
    fun addTrackingMenuItems(menu: Menu, state: Int) {
        if (BitFlags.hasFlags(state, TrackingService.STATE_GOTO)) menu.add(0, MENU_STOP_GOTO, 0, R.string.stop_goto)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_STOP_GOTO) {
            trackingService?.stopGoto()
            invalidateOptionsMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val MENU_STOP_GOTO = 160915
    }
}
