package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.routedb.PlaceDatabase
import model.Waypoint
import R.TextValidator

/**
 * Edits the name and description of the stored waypoint "wpId". Save stores the edits and closes
 * the screen; an empty name is refused.
 */
open class EditWaypointActivity : AppCompatActivity() {

    protected lateinit var nameEdit: EditText
    protected lateinit var descEdit: EditText
    protected lateinit var latEdit: EditText
    protected lateinit var lonEdit: EditText

    /** The waypoint being edited. */
    protected var waypoint: Waypoint? = null

    /** Whether the screen edits the coordinates too. */
    protected open val editCoordinates = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_waypoint_activity)
        nameEdit = findViewById(R.id.wp_name)
        descEdit = findViewById(R.id.wp_desc)
        latEdit = findViewById(R.id.wp_lat)
        lonEdit = findViewById(R.id.wp_lon)

        // An unknown id leaves nothing to edit.
        val wp = loadWaypoint() ?: return finish()
        waypoint = wp
        if (savedInstanceState == null) {
            nameEdit.setText(wp.name)
            descEdit.setText(wp.description)
            if (wp.id != -1L || wp.latitude != 0.0 || wp.longitude != 0.0) {
                latEdit.setText(wp.latitude.toString())
                lonEdit.setText(wp.longitude.toString())
            }
        }
        val coordsVisibility = if (editCoordinates) View.VISIBLE else View.GONE
        latEdit.visibility = coordsVisibility
        lonEdit.visibility = coordsVisibility
        findViewById<View>(R.id.bt_save).setOnClickListener { if (save()) finish() }
    }

    protected open fun loadWaypoint(): Waypoint? = PlaceDatabase.get(this).getWaypoint(intent.getLongExtra("wpId", -1L))

    /**
     * Takes the fields into the waypoint and stores it.
     *
     * @return false when a field is not valid or storing failed.
     */
    protected fun save(): Boolean {
        val wp = waypoint ?: return false
        if (TextValidator.checkEmpty(nameEdit, getString(R.string.errorFieldEmpty))) return false
        if (editCoordinates) {
            val lat = latEdit.text.toString().trim().toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lon = lonEdit.text.toString().trim().toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            if (lat == null) latEdit.error = getString(R.string.invalid_coordinate)
            if (lon == null) lonEdit.error = getString(R.string.invalid_coordinate)
            if (lat == null || lon == null) return false
            wp.latitude = lat
            wp.longitude = lon
        }
        wp.name = nameEdit.text.toString().trim()
        wp.description = descEdit.text.toString().trim().ifEmpty { null }
        return store(wp)
    }

    /**
     * Stores [wp]: a new waypoint is added unless the free version's limit is reached.
     */
    protected open fun store(wp: Waypoint): Boolean {
        val db = PlaceDatabase.get(this)
        if (wp.id != -1L) return db.updateWaypoint(wp)
        return !AppLimits.isLimitReached(this) && db.addWaypoint(wp) != -1L
    }
}
