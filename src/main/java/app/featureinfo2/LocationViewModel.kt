/*
 * Turns the latest location fix, tracking settings and altitude information into display strings,
 * exposed as MutableLiveData for the UI to observe. Each private update method formats its input
 * through the application context and writes its LiveData fields. updateLocation also keeps the
 * fix, which buildPlace later turns into a Waypoint. updateAll refreshes only the groups whose
 * argument is non-null, so earlier text stays shown for the rest, and onLocationChanged refreshes
 * just the location fields. Assigning LiveData.value must happen on the main thread, so callers of
 * these methods have to run there.
 */
package app.featureinfo2

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.ProviderNames
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ResourceIds
import model.TrackingSettings
import model.Waypoint
import model.AltitudeInfo
import R.MeasureValue
import R.UnitFormatter
import java.text.DateFormat

class LocationViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The only input buildPlace reads; it stays null until a non-null location is processed.
     */
    private var lastLocation: Location? = null
    private var currentSource: AltitudeInfo? = null
    private var currentTile: TrackingSettings? = null
    /**
     * Created once, when the ViewModel is constructed.
     */
    private val coordinateFormatter = CoordFormatFactory.fromDefaultPreferences(getApplication<Application>().applicationContext)
    /**
     * Medium-length date and time style, in the default locale.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

    val coordinatesText = MutableLiveData<String>()
    val providerText = MutableLiveData<String>()
    val accuracyText = MutableLiveData<String>()
    val sourceTitle = MutableLiveData<String>()
    val sourceDetail = MutableLiveData<String>()
    val timeText = MutableLiveData<String>()
    /**
     * Shared by every UnitFormatter call below.
     */
    private val units = MeasureValue()
    /**
     * Nullable so that updateTile can clear both tile texts.
     */
    val tileSourceText = MutableLiveData<String?>()
    val tileDetailText = MutableLiveData<String?>()

    private fun updateSource(source: AltitudeInfo?) {
        // A null source is ignored, so the previously shown altitude text remains.
        if (source == null) return
        val context = getApplication<Application>().applicationContext
        sourceTitle.value = source.reference().label(context)
        sourceDetail.value = UnitFormatter.formatAltitude(source.altitude(), units).format(context)
        currentSource = source
    }

    private fun updateLocation(location: Location?) {
        if (location == null) return
        val context = getApplication<Application>().applicationContext
        coordinatesText.value = coordinateFormatter.formatCoords(location.latitude, location.longitude, ", ")
        accuracyText.value = UnitFormatter.formatTolerance(location.accuracy, units).format(context)
        // Location.time is in epoch milliseconds, and DateFormat.format accepts a Number as
        // milliseconds.
        timeText.value = dateFormat.format(location.time)
        providerText.value = ProviderNames.label(location.provider)
        lastLocation = location
    }

    private fun updateTile(tile: TrackingSettings?) {
        // Unlike the other update methods, null here clears both texts and the stored tile.
        if (tile == null) {
            tileSourceText.value = null
            tileDetailText.value = null
        } else {
            val context = getApplication<Application>().applicationContext
            // The tile's accuracy is converted to Double and shown as a distance.
            tileSourceText.value = UnitFormatter.formatDistance(tile.accuracy.toDouble(), units).format(context)
            // Produces text of the form "<name> (<elapsed interval>)".
            tileDetailText.value = "${tile.formatName(context)} (${UnitFormatter.formatElapsedText(tile.interval)})"
        }
        currentTile = tile
    }

    // Waypoint for the last known location, or null if none was received yet
    fun buildPlace(): Waypoint? {
        val location = lastLocation ?: return null
        return Waypoint(
            getApplication<Application>().applicationContext.getString(ResourceIds.locationWaypointName),
            location.latitude,
            location.longitude,
            location.time
        )
    }

    /**
     * Each non-null argument refreshes its group; location is applied first, then tile, then
     * source.
     */
    fun updateAll(location: Location?, tile: TrackingSettings?, source: AltitudeInfo?) {
        if (location != null) updateLocation(location)
        if (tile != null) updateTile(tile)
        if (source != null) updateSource(source)
    }

    fun onLocationChanged(location: Location) {
        updateLocation(location)
    }
}
