/*
 * Drives a dashboard of track values: each view is tied to an integer field type, and the view is
 * filled from values pulled off a tracking service binder. Construction reads the coordinate
 * preferences. It then loads the field order, either stored under "tm_fields" or the config's
 * defaults, pairs the fields with the configured views in assignViews, and binds labels and units.
 * Each refreshAll copies the binder's values into fields through syncFromService, then updates
 * every mapped and tagged view from those copies. Context-menu choices change fields through
 * replaceField and set dirty, and savePrefs persists the order. Until setService is called, values
 * stay at their defaults and resets do nothing.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Typeface
import android.location.Location
import android.os.RemoteException
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import res.StringRes
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CompassView
import com.miberen.mapapp.views.DetailView
import com.miberen.mapapp.views.LabeledView
import com.miberen.mapapp.views.ScrollableLabel
import res.ExportStrings
import common.Ids
import model.AltitudeInfo
import model.TrackingSettings
import app.routedb.RouteDatabase
import R.AppLog
import util.BitFlags
import R.ClimbStats
import R.CoordinateBase
import R.ErrorMessages
import R.LocationUtils
import R.MgrsParser as MGRSCoordinateFormatter
import R.MeasureValue
import R.OrientationSensor
import R.UnitFormatter
import R.UtmConverter
import java.util.Collections
import kotlin.math.roundToInt

class TrackInfoPanel(ctx: Context, inflater: LayoutInflater, config: ViewConfig, private val clickListener: View.OnClickListener?) :
    View.OnCreateContextMenuListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Snapshot of the tracking service, overwritten by syncFromService at the start of each
     * refreshAll. The update methods read these copies, never the binder directly.
     */
    private var maxSpeed: Double = 0.0
    private var heading: Float = 0.0f
    private var orientation: OrientationSensor? = null
    private var distance: Float = 0.0f
    private var totalDistance: Float = 0.0f
    private var totalMaxSpeed: Float = 0.0f
    private var acceleration: Float = 0.0f
    private var location: Location? = null
    /**
     * Position seen at the previous refresh. refreshAll compares it with location to set
     * locationChanged. Accuracy, altitude and coordinate fields only redraw when the position
     * differs, so otherwise they keep their last text.
     */
    private var lastLongitude: Double = 0.0
    private var lastLatitude: Double = 0.0
    private var locationChanged: Boolean = false
    private var trackStats: AltitudeInfo? = null
    /**
     * A value of -1 is shown as MISSING by field 10.
     */
    private var duration: Long = 0L
    private var pauseDuration: Long = 0L
    private var hasDestination: Boolean = false
    private var hasTrack: Boolean = false
    private var destinationDistance: Double = 0.0
    private var destinationDistanceValue: MeasureValue? = null
    private var courseToDestination: Float = 0.0f
    private var destinationName: String? = null
    private var navigationDistance: Double = 0.0
    private var remainingDistance: Double = 0.0
    /**
     * A value of -1 means no route. updateElevationView compares it with lastTrackId to decide
     * whether to reload points.
     */
    private var trackId: Long = -1L

    /**
     * All fields that can be shown in the views.
     */
    private val allFields = arrayListOf(
        1, 2, 3, 22, 4, 23, 40, 41, 7, 8, 9, 28, 10, 33, 24, 26, 12, 14, 15, 16, 32, 34, 19, 18, 50, 51, 52, 71
    )

    /**
     * Fields whose values can be reset from the context menu.
     */
    private val singleViewFields: List<Int> = listOf(2, 3, 4)

    /**
     * All string lookups, view creation and preference access go through this context.
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * Used only by field 41. Its separator is set to a space in init.
     */
    private val coordinateFormatter = MGRSCoordinateFormatter()
    /**
     * Both values are read from the default preferences in init and whenever they change.
     * setCoordinateUnit combines them into coordFormatterCache.
     */
    private var coordFormat = "pref_def_coords_latlon"
    private var coordRef = "epsg:4326"

    /**
     * Maps a field type to a view class and a view kind. A view is reused for a field only if its
     * class equals getViewClass(type); otherwise a new view is created and swapped in.
     */
    val viewFactory = ViewFactory(inflater)
    /**
     * Views registered from outside with setViewTag. They are refreshed after the panel's own
     * views, and setViewTag and removeViewTag lock this map while changing it.
     */
    private val viewTypes = HashMap<View, Int>()
    /**
     * Each entry is created by assignViews, one MeasureValue per view, and passed to the
     * UnitFormatter calls for that view. A view bound only through replaceField or applyConfig has
     * no entry, so those calls receive null.
     */
    private val unitValues = HashMap<Any, MeasureValue>()
    /**
     * Position i holds the field for the i-th configured view. savePrefs writes this list, and
     * applyConfig compares the new list with it position by position.
     */
    private val fieldOrder = ArrayList<Int>() // maintain the order of the views according to the view-configuration

    /**
     * Apply a new view configuration.
     */
    @Synchronized
    fun applyConfig(config: ViewConfig) {
        // Reads the order stored under the new config's preferences name, or that config's
        // defaults when nothing is stored.
        val fields = loadFieldOrder(config)

        // This is the live map, not a copy: removals inside the loop also shrink viewsByType until
        // the map is replaced after the loop.
        val views = viewsByType
        // Fields are matched to the existing views by position, so the counts must be equal.
        if (views.keys.size != fields.size) throw IllegalArgumentException("The given configuration does not have the same amount of views (${views.keys.size} != ${fields.size})!")
        val currentPrefName = config.prefsName()
        // Switching to another preferences name writes pending changes first. savePrefs still
        // targets the old config here, because this.config is replaced only at the end.
        if (currentPrefName != this.config.prefsName()) savePrefs()

        val size = fields.size
        val newViews = LinkedHashMap<Int, View>()
        // For each position, the current field's view is taken out of the map. If the field
        // changed, the view is kept when its class fits the new field; otherwise a new view is
        // created and swapped into the parent. Example: order [1, 4] and new list [1, 23].
        // Position 0 keeps the view of 1 unbound. Position 1 takes the view of 4, and if
        // getViewClass(23) is another class, a new view replaces it.
        for (i in 0 until size) {
            val currFld = fieldOrder[i]
            val newFld = fields[i]
            val v: View? = views.remove(currFld)
            when {
                currFld != newFld -> {
                    val clazz = viewFactory.getViewClass(newFld)
                    val needNewView = v!!.javaClass != clazz
                    if (needNewView) {
                        val nv = viewFactory.createView(appContext, newFld)
                        swapView(v, nv)
                        newViews[newFld] = nv
                        bindView(nv, newFld)
                    } else {
                        newViews[newFld] = v
                        bindView(v, newFld)
                    }
                }
                v != null -> newViews[newFld] = v
            }
        }
        // Commits the new order, map and config. dirty is cleared because the order now equals
        // what loadFieldOrder returned.
        fieldOrder.clear()
        fieldOrder.addAll(fields)
        viewsByType = newViews
        this.config = config
        dirty = false
    }

    /**
     * Returns the collection of available fields.
     */
    fun getAllFields(): Collection<Int> = Collections.unmodifiableCollection(allFields)

    /**
     * Field type to view, kept in field order, so refreshAll updates views in config order. A type
     * is a key at most once, so a duplicate in the field list overwrites the earlier view's entry.
     */
    private var viewsByType = LinkedHashMap<Int, View>()

    /**
     * Formatter for field 23, rebuilt by setCoordinateUnit. refreshCoordFormat does nothing until
     * it has been built.
     */
    private var coordFormatterCache: CoordProvider? = null

    /**
     * Fills routeInfo from a location for field 40.
     */
    private val estimator = UtmConverter()

    /**
     * The position of the views as configured.
     */
    var config: ViewConfig = config
        /**
         * Only applyConfig replaces it.
         */
        private set

    /**
     * Created once from the first non-null location and kept afterwards; later locations are not
     * passed to a new instance.
     */
    private var climbStats: ClimbStats? = null

    /**
     * Uses the last known location from LocationUtils instead of the service snapshot.
     * bindValueView calls it, possibly before any sync has run.
     */
    private fun getLocationStats(): ClimbStats? {
        val location = LocationUtils.lastKnownLocation(appContext)
        return location?.let { getOrCreateStats(it) }
    }

    /**
     * Returns null until a location has been seen. Once created, the same instance is returned
     * whatever location is passed.
     */
    private fun getOrCreateStats(location: Location?) : ClimbStats? {
        if (climbStats == null && location != null) {
            climbStats = ClimbStats(location)
        }
        return climbStats
    }


    // bit flags
    private var stateFlags: Int = 0

    /**
     * Copied from the service. Field 1 uses speed; field 2 uses speedAvg and shows MISSING when it
     * is not above zero.
     */
    private var speed: Float = 0f
    private var speedAvg: Float = 0f


    /**
     * Read by fields 62 and 63. gpsStatusText turns 0, 1 and 2 into text and uses a fallback label
     * for anything else.
     */
    private var gpsStatus: Int = 0
    private var satelliteCount: Int = 0
    private var watts = 0f
    private var calories = 0f
    /**
     * The same object is passed to encodeLocation on every update of field 40, and its zone, band,
     * easting and northing are read right after.
     */
    private val routeInfo = CoordinateBase()
    /**
     * The registry is fetched on first access through settings, that is, on the first
     * bindUnitLabel.
     */
    private val unitSettings = lazy { ProjectionRegistry.getInstance() }
    private val settings: ProjectionRegistry
        get() = unitSettings.value
    /**
     * One decimal formatter per field type, created by bindUnitLabel. updateDetailValue shows
     * MISSING for a type that has no formatter.
     */
    private val coordFormatters = HashMap<Int, CoordProvider>()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so properties declared
     * below this block get their initial values only after it has finished.
     */
    init {
        // The MGRS text for field 41 uses spaces between its parts.
        coordinateFormatter.setSeparator(" ")

        // setup the coordinate format and reference
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")?.let { coordFormat = it }
        prefs.getString("pref_def_coord_ref", "epsg:4326")?.let { coordRef = it }
        // From here on, onSharedPreferenceChanged keeps coordFormat, coordRef and the compass
        // units current.
        prefs.registerOnSharedPreferenceChangeListener(this)


        // Extra fields from AppContext are appended to allFields, so the chooser and field groups
        // also offer them.
        val extraFields = AppContext.from(ctx).extraFields()
        if (extraFields != null && extraFields.isNotEmpty()) allFields.addAll(extraFields)

        fieldOrder.clear()
        fieldOrder.addAll(loadFieldOrder(config))

        // Views whose class does not fit their field are replaced in their parent before binding.
        assignViews(config.views(), fieldOrder)
        // Each mapped view is bound to its field, and its action button, if any, gets
        // clickListener.
        for (key in viewsByType.keys) {
            val v = viewsByType[key]
            if (v != null) {
                bindView(v, key)
                bindButton(v)
            } else {
                AppLog.debug("No view found for type $key !!!")
            }
        }
    }

    /**
     * Creates the coordinate formatter for the current preferences and shows its name as unit.
     */
    private fun setCoordinateUnit(c: DetailView) {
        // Rebuilt from the current format and reference on each call. The unit text changes only
        // when the formatter returns a display name.
        coordFormatterCache =
            CoordFormatFactory.createFormatter(appContext, coordFormat, coordRef)
        coordFormatterCache?.getDisplayName(appContext)?.let { c.unitView?.text = it }
    }

    /**
     * These are passed to filterFields, which returns a cache only when it is non-null and no
     * filter is given.
     */
    private var defaultFieldCache: ArrayList<Int>? = null
    private var speedFieldCache: ArrayList<Int>? = null
    private var positionFieldCache: ArrayList<Int>? = null
    private var statusFieldCache: ArrayList<Int>? = null

    /**
     * Set by replaceField and refreshFromConfig, cleared by applyConfig and savePrefs. savePrefs
     * writes nothing while it is false.
     */
    private var dirty = false

    /**
     * Get the cached field groups.
     */
    fun getFieldGroups(ctx: Context, update: Boolean): ArrayList<FieldGroup> {
        // Groups are built on the first call and reused unless update is true. With update, the
        // fields already shown are excluded, so the chooser offers only unused fields.
        if (fieldGroups == null || update) {
            fieldGroups = ArrayList()

            // A null filter lists every known field in each group.
            val fields = if (update) viewKeys else null
            var groupName = ctx.getString(R.string.sec_tp_default_fields)
            // Groups are added in a fixed order: default, position, destination/navigation, speed.
            // addGroup skips a group whose list is empty.
            addGroup(groupName, listDefaultFields(fields))
            groupName = ctx.getString(R.string.pos)
            addGroup(groupName, listPositionFields(fields))

            groupName = ctx.getString(R.string.dest) + " / " + ctx.getString(StringRes.navigation)
            addGroup(groupName, listStatusFields(fields))
            groupName = ctx.getString(R.string.sp)
            addGroup(groupName, listSpeedFields(fields))
        }
        return fieldGroups!!
    }

    /**
     * With this method a view-type can be associated with any view.
     */
    fun setViewTag(view: View, type: Int) {
        // set and remove both lock the map. refreshAll iterates it without this lock.
        synchronized(viewTypes) {
            viewTypes[view] = type
        }
    }

    /**
     * The track last drawn by the elevation view. Points are reloaded from the database only when
     * trackId differs from it.
     */
    private var lastTrackId = -1L

    /**
     * Null until getFieldGroups first runs.
     */
    private var fieldGroups: ArrayList<FieldGroup>? = null

    /**
     * Refresh all views with the latest values from the tracking service.
     */
    fun refreshAll() {
        // Sync runs first so every view in this pass reads the same snapshot.
        syncFromService()

        val l = location
        // True only when a location exists and its coordinates differ from those of the previous
        // refresh. The first fix counts as a change unless it lies exactly at 0,0.
        locationChanged = l != null && (l.latitude != lastLatitude || l.longitude != lastLongitude)
        for ((type, view) in viewsByType) {
            try {
                // A RemoteException is logged per view, so one failing view does not stop the
                // remaining ones.
                updateView(type, view)
            } catch (e: RemoteException) {
                AppLog.logErrorTagged(e)
            }

        }

        if (viewTypes.isNotEmpty()) {
            for ((view, type) in viewTypes) {
                try {
                    updateView(type, view)
                } catch (e: RemoteException) {
                    AppLog.logErrorTagged(e)
                }

            }
        }

        // The position is stored only after all views are updated, so every view in this pass sees
        // the same locationChanged value.
        l?.let {
            if (locationChanged) {
                lastLongitude = it.longitude
                lastLatitude = it.latitude
            }
        }
    }

    /**
     * Dispatches on the view's class. The DetailView check comes first, so a view of both kinds is
     * handled by updateValue. Only a view matching none of the branches is just invalidated.
     */
    protected fun updateView(type: Int, view: View) {
        when (view) {
            is DetailView -> {
                updateValue(type, view)
                return
            }
            is LabeledView -> {
                when (val valueView = view.valueView) {
                    is CompassView -> updateCompassView(valueView)
                    is ScrollableLabel -> updateSpeedView(valueView)
                    is ElevationProfileView -> updateElevationView(valueView)
                }
                return
            }
            is ScrollableLabel -> {
                updateSpeedView(view)
                return
            }
            is CompassView -> {
                updateCompassView(view)
                return
            }
        }
        view.invalidate()
    }

    /**
     * Types without a branch leave the view unchanged. Several location-based types also skip the
     * update when the position has not moved, keeping their previous text.
     */
    private fun updateValue(type: Int, c: DetailView) {
        when (type) {
            1 -> c.setValue(UnitFormatter.formatSpeedValue(speed.toDouble(), false, true, unitValues[c]))
            2 -> {
                if (speedAvg > 0f) c.setValue(UnitFormatter.formatSpeedValue(speedAvg.toDouble(), false, true, unitValues[c]))
                else c.setValue(MISSING)
            }
            3 -> c.setValue(UnitFormatter.formatSpeed(maxSpeed, unitValues[c]))
            4 -> c.setValue(UnitFormatter.formatDistance(distance.toDouble(), unitValues[c]))
            7 -> {
                if (locationChanged) {
                    location?.let {
                        c.setValue(UnitFormatter.formatTolerance(it.accuracy, unitValues[c]))
                        setProviderLabel(c, it)
                    } ?: run {
                        c.setValue(MISSING)
                        setBottomLeftText(c, "")
                    }
                }
            }
            8 -> {
                if (locationChanged) {
                    // The lower-left label joins the provider label and the altitude reference
                    // label with "/".
                    val info = trackStats
                    if (info != null) {
                        val refLabel = info.reference().label(appContext)
                        c.setValue(UnitFormatter.formatAltitude(info.altitude(), unitValues[c]))
                        setBottomLeftText(c, ProviderNames.label(location?.provider) + "/" + refLabel)
                    } else {
                        c.setValue(MISSING)
                        setBottomLeftText(c, "")
                    }
                }
            }
            9 -> c.setValue(UnitFormatter.formatDegrees(heading))
            10 -> {
                val d = duration
                if (d != -1L) c.setValue(UnitFormatter.formatElapsedTime(d, unitValues[c]))
                else c.setValue(MISSING)
            }
            12 -> c.setValue(destinationName ?: MISSING)
            14 -> {
                // The value is formatted once per sync in syncFromService, so no per-view
                // MeasureValue is involved.
                destinationDistanceValue?.let { c.setValue(it) } ?: c.setValue(MISSING)
            }
            15 -> {
                // A degrees result is turned into text with the app context; other units pass the
                // MeasureValue itself.
                val o = UnitFormatter.formatBearing(courseToDestination, unitValues[c])
                if (MeasureValue.Unit.DEGREES == o.unit) c.setValue(o.format(appContext))
                else c.setValue(o)
            }
            21 -> c.setValue(UnitFormatter.formatAcceleration(acceleration, unitValues[c]))
            23 -> {
                if (locationChanged) updateCoordinate(c)
            }
            24 -> c.setValue(UnitFormatter.formatDistance(totalDistance.toDouble(), unitValues[c]))
            26 -> c.setValue(UnitFormatter.formatSpeed(totalMaxSpeed.toDouble(), unitValues[c]))
            28 -> c.setValue(UnitFormatter.compassPoint(heading))
            32 -> c.setValue(UnitFormatter.formatDistanceAuto(navigationDistance, false, unitValues[c]))
            33 -> {
                location?.let {
                    // The age is clamped at zero, so a fix stamped ahead of the device clock shows
                    // zero. Example: now 10000 and fix time 12000 give 0 rather than -2000.
                    val age = Math.max(System.currentTimeMillis() - it.time, 0L)
                    c.setValue(UnitFormatter.formatElapsedTime(age, unitValues[c]))
                    setBottomLeftText(c, ProviderNames.label(it.provider))
                } ?: run {
                    c.setValue(MISSING)
                    setBottomLeftText(c, "")
                }
            }
            34 -> c.setValue(UnitFormatter.formatDistanceAuto(remainingDistance, false, unitValues[c]))
            40 -> {
                if (locationChanged) updateRouteView(c)
            }
            41 -> {
                if (locationChanged) updateMgrsView(c)
            }
            50 -> {
                // The stats are created from the service's location on first use; without a
                // location the view keeps its text.
                if (climbStats == null) getOrCreateStats(location)
                climbStats?.let {
                    c.setValue(it.ascent())
                }
            }
            51 -> {
                if (climbStats == null) getOrCreateStats(location)
                climbStats?.let {
                    c.setValue(it.descent())
                }
            }
            52 -> {
                if (climbStats == null) getOrCreateStats(location)
                climbStats?.let { updateClimbView(c, it) }
            }
            56 -> {
                // deltaInfo is refreshed only while a destination is set. A TimeDelta kind is
                // marked with "Δ" in the lower-left label.
                val tprInfo = deltaInfo
                if (tprInfo != null && tprInfo.isValid) {
                    c.setValue(UnitFormatter.formatTimeOfDay(tprInfo.time, unitValues[c]))
                    setBottomLeftText(c, if (tprInfo.kind == DeltaInfo.Kind.TimeDelta) "Δ" else "")
                } else {
                    c.setValue(MISSING)
                }
            }
            57 -> {
                val tprInfo = deltaInfo
                if (tprInfo != null && tprInfo.isValid) {
                    c.setValue(UnitFormatter.formatElapsedTime(tprInfo.duration(), unitValues[c]))
                    setBottomLeftText(c, if (tprInfo.kind == DeltaInfo.Kind.TimeDelta) "Δ" else "")
                } else {
                    c.setValue(MISSING)
                }
            }
            58 -> {
                val d = pauseDuration
                // A pause of zero or less shows MISSING.
                if (d > 0) c.setValue(UnitFormatter.formatElapsedTime(d, unitValues[c]))
                else c.setValue(MISSING)
            }
            60 -> c.setValue(watts.roundToInt().toString())
            61 -> c.setValue(calories.roundToInt().toString())
            62 -> c.setValue(gpsStatusText(gpsStatus))
            63 -> c.setValue(satelliteCount.toString())
            70 -> c.setValue(UnitFormatter.formatTimeOfDay(System.currentTimeMillis(), unitValues[c]))
            71 -> {
                location?.let {
                    c.setValue(UnitFormatter.formatTimeOfDay(it.time, unitValues[c]))
                } ?: run {
                    c.setValue(MISSING)
                }
            }
            // These types use the per-type formatters created by bindUnitLabel.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                if (locationChanged) updateDetailValue(c, type)
            }
        }
    }

    private fun gpsStatusText(status: Int): String {
        return when (status) {
            0 -> "Out of service"
            1 -> "Unavailable"
            2 -> "Available"
            else -> appContext.getString(StringRes.fallback_label)
        }
    }

    /**
     * Points are loaded only when a new track id arrives while a track is active. Every other
     * refresh redraws the route view with the remaining distance instead.
     */
    private fun updateElevationView(view: ElevationProfileView) {
        if (hasTrack && trackId != -1L && trackId != lastTrackId) {
            lastTrackId = trackId

            val db = RouteDatabase.get(appContext)
            val info = db.getRouteInfo(trackId)!!
            if (info.pointCount > 0) {
                // Contour points are used when the route has them, otherwise the plain route
                // points.
                val points = if (info.hasContour)
                    db.getContourPoints(trackId)
                else
                    db.getRoutePoints(trackId)
                if (points != null) view.showPoints(points, null)
            }
        } else {
            view.showRoute(appContext, remainingDistance)
            view.invalidate()
        }
    }

    private fun updateDetailValue(c: DetailView, type: Int) {
        // Uses a newline separator, so the two coordinates appear on separate lines. An
        // IllegalArgumentException from the formatter is shown as its message instead of a value.
        location?.let {
            var value: String? = null
            try {
                value = coordFormatters[type]?.formatCoords(it.latitude, it.longitude, "\n")
                c.setValue(value ?: MISSING)
                setProviderLabel(c, it)
            } catch (e: IllegalArgumentException) {
                c.setValue(ErrorMessages.getMessage(e))
            }
        } ?: run {
            c.setValue(MISSING)
            setBottomLeftText(c,"")
        }
    }

    private fun setProviderLabel(c: DetailView, location: Location) {
        setBottomLeftText(c, ProviderNames.label(location.provider))
    }

    /**
     * Uses ", " between the coordinates, unlike the newline used by the per-type formatters.
     */
    private fun updateCoordinate(c: DetailView) {
        location?.let {
            c.setValue(coordFormatterCache?.formatCoords(it.latitude, it.longitude, ", "))
            setProviderLabel(c, it)
        } ?: run {
            c.setValue(MISSING)
            setBottomLeftText(c,"")
        }
    }

    /**
     * A conversion failure shows the conversion error text in place of the value.
     */
    private fun updateMgrsView(c: DetailView) {
        location?.also {
            try {
                c.setValue(coordinateFormatter.format(it))
                setProviderLabel(c, it)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(ExportStrings.conversion_error))
            }
        } ?: run {
            c.setValue(MISSING)
            setBottomLeftText(c,"")
        }
    }

    /**
     * Example: zone 32, band U, easting 500000.4 and northing 5400000.6 give "32 U 500000" on one
     * line and "5400001" on the next.
     */
    private fun updateRouteView(c: DetailView) {
        location?.also {
            try {
                estimator.encodeLocation(it, routeInfo)
                c.setValue(routeInfo.zone.toString() + " " + routeInfo.latBand + " " +
                        routeInfo.easting.roundToInt() + "\n" + routeInfo.northing.roundToInt())
                setProviderLabel(c, it)
            } catch (e: IllegalArgumentException) {
                c.setValue(appContext.getString(ExportStrings.conversion_error))
            }
        } ?: run {
            c.setValue(MISSING)
            setBottomLeftText(c,"")
        }
    }

    /**
     * Does nothing when the lower-left view is missing or is not a TextView.
     */
    private fun setBottomLeftText(c: DetailView, str: String) {
        c.bottomLeftIconView?.let { v ->
            if (v is TextView) v.text = str
        }
    }

    /**
     * destinationDistanceValue is set in syncFromService whenever hasDestination is set there, so
     * it is non-null in this branch.
     */
    private fun updateCompassView(compassView: CompassView) {
        if (hasDestination) {
            compassView.courseToDestination = courseToDestination
            compassView.distanceLabel = destinationDistanceValue!!
            compassView.setDestinationShown(true)
        } else {
            compassView.setDestinationShown(false)
            (compassView as View).invalidate()
        }

        // Orientation is assigned only while the compass has none and the service state is
        // non-zero. The view is invalidated when the compass reports that the orientation is not
        // yet applied.
        if (!compassView.hasOrientation() && (stateFlags != 0)) {
            orientation?.let {
                compassView.orientation = it
                if (!compassView.isOrientationApplied) (compassView as View).invalidate()
            }
        }
    }

    private fun updateSpeedView(speedView: ScrollableLabel) {
        // The speed is converted to the display unit before being handed to the label.
        speedView.setSpeed(UnitFormatter.convertSpeed(speed.toDouble()))
        speedView.invalidate()
    }

    private fun bindLabel(labeledView: LabeledView, type: Int) {
        // Fields 18 and 19 show the compass unit in place of a unit. They, 22 and 64 show no label
        // text.
        if (type == 18 || type == 19) {
            labeledView.unitView?.text = OrientationSensor.formatBearing(
                    appContext, UnitFormatter.getCompassUnit())
        }

        val label = if (type == 18 || type == 19 ||
                type == 22 || type == 64)
            ""
        else
            getLabel(appContext, type)
        labeledView.labelView.text = label
    }

    /**
     * Resets the unit and shows MISSING until the first refresh. Some types set their unit, and
     * coordinate, climb and per-type fields are also filled immediately.
     */
    private fun bindValueView(c: DetailView, type: Int) {
        c.unitView?.text = ""

        // The value view must be an AdjustingTextView; any other class makes this cast throw
        // ClassCastException.
        val valueView = c.valueView as AdjustingTextView
        valueView.setTypeface(Typeface.DEFAULT_BOLD)
        // Kind 0 wraps the text; kind 1 keeps it on one scrolling line with the middle shortened.
        when (viewFactory.getViewKind(type)) {
            0 -> valueView.setHorizontallyScrolling(false)
            1 -> {
                    valueView.ellipsize = TextUtils.TruncateAt.MIDDLE
                    valueView.setHorizontallyScrolling(true)
            }
        }

        valueView.text = MISSING

        when (type) {
            8 -> c.unitView?.text = ProviderNames.label("gps")
            10 -> {
                c.unitView?.text = appContext.getString(R.string.symbol_hh_mm_s)
                c.setTypicalValueViewTextLength(5)
            }
            23 -> {
                setCoordinateUnit(c)
                updateCoordinate(c)
            }
            33 -> c.unitView?.text = appContext.getString(R.string.symbol_hh_mm_s)
            40 -> {
                c.unitView?.text = "m/WGS84"
                updateRouteView(c)
            }
            41 -> {
                c.unitView?.text = "m/WGS84"
                updateMgrsView(c)
            }
            50 -> {
                c.unitView?.text = appContext.getString(R.string.symbol_distance)
                if (climbStats == null) getLocationStats()
                climbStats?.let {
                    valueView.text = it.ascent()
                }
            }
            51 -> {
                c.unitView?.text = appContext.getString(R.string.symbol_distance)
                if (climbStats == null) getLocationStats()
                climbStats?.let {
                    valueView.text = it.descent()
                }
            }
            56, 57, 58 -> c.unitView?.text = appContext.getString(R.string.symbol_hh_mm_s)
            60 -> c.unitView?.text = "Watt"
            61 -> c.unitView?.text = "Cals"
            63 -> c.unitView?.text = "#"
            70, 71 -> c.unitView?.text = appContext.getString(R.string.symbol_hh_mm_s)
            // Reflection-style failures while building a formatter are logged, and the view keeps
            // MISSING.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                try {
                    bindUnitLabel(c, type)
                    updateDetailValue(c, type)
                } catch (e: IllegalAccessException) {
                    AppLog.logErrorTagged(e)
                } catch (e: InstantiationException) {
                    AppLog.logErrorTagged(e)
                }
            }
        }
    }

    private fun bindUnitLabel(c: DetailView, type: Int) {
        settings.codeFor(type) // loads the projection ahead of the formatter

        // A formatter is created once per type and reused on later binds.
        if (coordFormatters[type] == null) {
            val dcf = CoordFormatFactory.DecimalCoordFormatter(appContext, type)
            coordFormatters[type] = dcf
        }

        // The label is name and code joined by "/". Name "A" with code 1234 gives "A/EPSG:1234".
        // Without a name it is "EPSG:1234". Without a code, the fallback label takes the code's
        // place.
        val sb = StringBuilder()
        settings.nameFor(type)?.let {
            sb.append(it)
        }
        settings.codeFor(type)?.let {
            if (sb.isNotEmpty()) sb.append("/")
            sb.append(it)
        } ?: run {
            appContext.getString(StringRes.fallback_label).let {
                if (sb.isNotEmpty()) sb.append("/")
                sb.append(it)
            }
        }
        c.unitView?.text = sb.toString()
    }

    private fun updateClimbView(c: DetailView, stats: ClimbStats) {
        // Ascent and descent appear on two lines, marked with up and down arrows.
        c.setValue("↑ ${stats.ascent()}\n↓ ${stats.descent()}")
    }

    /**
     * Replace a field in the field-order.
     */
    @Synchronized
    fun replaceField(oldVal: Int, newVal: Int) {
        // Example: order [1, 4, 9] and replaceField(4, 23) give [1, 23, 9], with the view reused
        // only if its class fits 23. When oldVal is not in the order, the call still refreshes and
        // sets dirty.
        if (oldVal == newVal) return

        val idx = fieldOrder.indexOf(oldVal)
        if (idx != -1) {
            fieldOrder[idx] = newVal
            val v = viewsByType.remove(oldVal)
            if (v != null) {
                val clazz = viewFactory.getViewClass(newVal)
                if (v.javaClass == clazz) {
                    viewsByType[newVal] = v
                    bindView(v, newVal)
                } else {
                    val nv = viewFactory.createView(appContext, newVal)
                    swapView(v, nv)
                    viewsByType[newVal] = nv
                    bindView(nv, newVal)
                }


            } else {
                AppLog.debug("the used view was null !!!")
            }
        }
        // Refreshing right away shows values for the new field without waiting for the next
        // update.
        refreshAll()
        dirty = true
    }

    /**
     * Locks the view while binding. A ScrollableLabel only gets the unit text of a zero speed.
     * Other views get their label and, for a DetailView, their value and unit setup.
     */
    private fun bindView(v: View, type: Int) {
        synchronized(v) {
            when (v) {
                is ScrollableLabel -> {
                    val sv = UnitFormatter.formatSpeed(0.0, unitValues[v])
                    v.setUnitLabel(sv.unitText(appContext))
                }
                else -> {
                    if (v is LabeledView) {
                        bindLabel(v, type)
                    }
                    if (v is DetailView) {
                        bindValueView(v, type)
                    }
                }
            }
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // The replace item is always offered. The reset item appears only for the fields in
        // singleViewFields.
        menu.add(0, MENU_ITEM_REPLACE_FIELD, 0, appContext.getString(R.string.replace_field, "…"))
            .setOnMenuItemClickListener { menuItem: MenuItem ->
                return@setOnMenuItemClickListener showFieldChooser(v, menuItem)
            }

        if (hasContextMenu(v)) {
            menu.add(0, MENU_ITEM_ACTION, 0, R.string.reset_local)
                .setOnMenuItemClickListener {
                    removeFieldAt(v)
                    return@setOnMenuItemClickListener true
                }
        }
    }

    /**
     * The view's field type comes from indexOfView, which returns -1 for an unmapped view. The
     * choices are the unused fields, sorted by label.
     */
    private fun showFieldChooser(v: View, menuItem: MenuItem): Boolean {
        val builder = AlertDialog.Builder(v.context)
        val type = indexOfView(v)
        builder.setTitle(appContext.getString(R.string.replace_field_x, getLabel(appContext, type)))
        val candidates = listUnusedFields()
        val labels = ArrayList<LabelEntry>()
        for (i in candidates.indices) {
            val candidate = candidates[i]
            labels.add(LabelEntry(getLabel(appContext, candidate), candidate))
        }

        Collections.sort(labels, LabelComparator())

        // The label array keeps the order of the sorted list, so the chosen index maps back to its
        // entryValue.
        val labelArr = labels.map<LabelEntry, CharSequence> { it.label }.toTypedArray()
        builder.setSingleChoiceItems(labelArr, -1) { dialog: DialogInterface, item: Int ->
            replaceField(type, labels[item].entryValue)
            dialog.dismiss()
        }
        builder.create().show()
        return true
    }

    private fun hasContextMenu(v: View): Boolean {
        // Reset is offered only when the view's field type is one of singleViewFields.
        val idx = indexOfView(v)
        return isSingleViewType(idx)
    }

    fun isSingleViewType(idx: Int): Boolean {
        return singleViewFields.contains(idx)
    }

    /**
     * This is the live key set of the current map, not a copy.
     */
    val viewKeys: Set<Int>
        get() = viewsByType.keys

    @Synchronized
    fun refreshFromConfig() {
        val views: ArrayList<View> = config.views()

        val fieldOrder = config.defaultFields()
        if (fieldOrder.isEmpty() || fieldOrder.size < views.size) return
        this.fieldOrder.clear()
        this.fieldOrder.addAll(fieldOrder)

        assignViews(views, fieldOrder)
        for ((key, value) in viewsByType) bindView(value, key)
        dirty = true
    }

    private var deltaInfo: DeltaInfo? = null

    /**
     * Only an ImageButton with the id Ids.ib_action gets the listener. Nothing happens without a
     * listener.
     */
    private fun bindButton(v: View) {
        clickListener?.let {
            val ib: ImageButton? = v.findViewById(Ids.ib_action)
            ib?.setOnClickListener(it)
        }
    }

    @Synchronized
    private fun swapView(old: View, neu: View) {
        val p = old.parent
        val vg = p as ViewGroup
        val oi = vg.indexOfChild(old)
        neu.id = old.id
        neu.background = old.background
        vg.addView(neu, oi, old.layoutParams)
        vg.removeView(old)
        bindButton(neu)

        //find the old view in the list and replace it with the new view
        val lv = config.views()
        // The list returned by config.views() is locked while the old view is swapped for the new
        // one at the same index.
        synchronized(lv) {
            val li = lv.indexOf(old)
            if (li != -1) {
                lv.removeAt(li)
                lv.add(li, neu)
            }
        }
    }

    /**
     * Assigns the fields to the given views, replacing views whose class doesn't fit the field.
     */
    private fun assignViews(views: ArrayList<View>, fields: ArrayList<Int>) {
        // Pairs views and fields by index up to the shorter list; extra views or fields stay
        // unmapped. Each mapped view gets a fresh MeasureValue in unitValues.
        viewsByType.clear()
        val min = Math.min(views.size, fields.size)
        for (i in 0 until min) {
            val type = fields[i]
            var view = views[i]
            if (viewFactory.getViewClass(type) != view.javaClass) {
                val nv = viewFactory.createView(appContext, type)
                views[i] = nv
                swapView(view, nv)
                view = nv
            }
            viewsByType[type] = view
            unitValues[view] = MeasureValue()
        }
    }

    /**
     * Looks up the view's field type and passes it to onContextAction, which asks the service for
     * a reset.
     */
    private fun removeFieldAt(v: View) {
        val menuItem = indexOfView(v)
        onContextAction(menuItem)
    }

    /**
     * Returns at once without a service. Only fields 2, 3 and 4 map to a reset call; any other
     * value is ignored.
     */
    fun onContextAction(menuItem: Int) {
        val binder = trackingService ?: return
        try {
            when (menuItem) {
                2 -> binder.resetSettings(2)
                3 -> binder.resetSettings(4)
                4 -> binder.resetSettings(1)
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTagged(e)
        }
    }

    private var trackingService: TrackingService.TrackingBinder? = null

    /**
     * Until this is called, refreshAll keeps the default values and the reset actions do nothing.
     */
    fun setService(service: TrackingService.TrackingBinder) {
        this.trackingService = service
    }

    /**
     * Save the current field-order for the current configuration.
     */
    fun savePrefs() {
        // Writes the order as numbers joined by ";". Example: [1, 4, 9] is stored as "1;4;9".
        // apply() writes in the background.
        if (!dirty) return
        val prefs = getPrefsFor(config)

        val sb = StringBuilder()
        val size = fieldOrder.size
        for (i in fieldOrder.indices) {
            sb.append(fieldOrder[i].toString())
            if (i < size - 1) sb.append(";")
        }

        val editor = prefs.edit()
        editor.putString("tm_fields", sb.toString())
        editor.apply()
        dirty = false
    }

    fun removeViewTag(view: View) {
        synchronized(viewTypes) {
            viewTypes.remove(view)
        }
    }

    /**
     * Each config has its own preferences file, named by prefsName().
     */
    private fun getPrefsFor(config: ViewConfig): SharedPreferences {
        return appContext.getSharedPreferences(config.prefsName(), Context.MODE_PRIVATE)
    }

    private fun loadFieldOrder(config: ViewConfig): ArrayList<Int> {
        // With nothing stored the config defaults are used. A stored empty string gives an empty
        // list.
        val prefString = getPrefsFor(config).getString("tm_fields", null) ?: return config.defaultFields()
        return parseFieldList(prefString)
    }

    private fun parseFieldList(prefString: String?): ArrayList<Int> {
        val l = ArrayList<Int>()
        // A single stored field like "5" gives [5]. Trailing empty entries are cut, so "1;4;9;"
        // gives [1, 4, 9]. An empty or non-numeric entry in the middle, as in "1;;4", throws
        // NumberFormatException.
        if (!prefString.isNullOrEmpty()) {
            val splits = prefString.split(";".toRegex()).toTypedArray()
            // Points at the last non-empty entry. When every entry is empty it is -1, and nothing
            // is added.
            val idx = splits.indexOfLast { it.isNotEmpty() }
            (if (idx >= 0) splits.take(idx + 1) else emptyList()).forEach { i ->
                l.add(i.toInt())
            }
        }
        return l
    }

    /**
     * The result keeps the order of allFields and leaves out every type currently mapped to a
     * view.
     */
    private fun listUnusedFields(): ArrayList<Int> {
        val list = ArrayList<Int>()
        val used = viewsByType.keys
        for (field in allFields) {
            if (!used.contains(field)) list.add(field)
        }
        return list
    }

    /**
     * Resets the odometer values: distance, average and maximum speed.
     */
    fun resetValues() {
        // The reset is delegated to the service; nothing happens without one.
        trackingService?.resetSettings(7)
    }

    /**
     * The mode is not used; any tracking change triggers a full refresh.
     */
    fun onTrackingChanged(mode: Int) {
        refreshAll()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null || key == null) return
        when (key) {
            "cb_units_compass_list" -> {
                // A stored value that is not a number makes toInt throw NumberFormatException.
                // Only fields 19, 18 and 15 are updated, and only when their view is a
                // LabeledView.
                val bearingFormatUnit = prefs.getString(key, "10")
                val bearingFormatUnitInt = bearingFormatUnit?.toInt() ?: 10
                for (t in listOf(19, 18, 15)) {
                    val labeledView = viewsByType[t]
                    if (labeledView != null && labeledView is LabeledView) {
                        labeledView.unitView?.text = OrientationSensor.formatBearing(
                                appContext, bearingFormatUnitInt)
                    }
                }
            }
            "pref_def_coord_format" -> {
                // The new format takes effect when the coordinate view is rebuilt in
                // refreshCoordFormat.
                val to = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
                if (to != null) {
                    coordFormat = to
                    refreshCoordFormat()
                }
            }
            "pref_def_coord_ref" -> {
                val ref = prefs.getString("pref_def_coord_ref", "epsg:4326")
                if (ref != null) {
                    coordRef = ref
                    refreshCoordFormat()
                }
            }
        }
    }

    /**
     * Nothing happens before field 23 has been bound once, because the formatter is built there.
     * The lock is held on the current formatter while setCoordinateUnit replaces it.
     */
    private fun refreshCoordFormat() {
        coordFormatterCache?.let {
            synchronized(it) {
                viewsByType[23]?.let { v ->
                    val c = v as DetailView
                    setCoordinateUnit(c)
                    updateCoordinate(c)
                }
            }

        }
    }

    /**
     * Returns the field type mapped to the view, not a position. It scans all entries and returns
     * -1 when the view is not mapped.
     */
    fun indexOfView(v: View): Int {
        for ((key, value) in viewsByType) {
            if (value == v) return key
        }
        return -1
    }

    /**
     * Holds a group of the available fields.
     *
     * @param name the group name (will be the header).
     * @param tmFields the list of entries in this group.
     */
    class FieldGroup(val name: String, val tmFields: ArrayList<LabelEntry>)

    /**
     * Pairs a display label with its field type. The chooser sorts these and reads entryValue back
     * from the chosen entry.
     */
    class LabelEntry(val label: String, val entryValue: Int) {

    }

    /**
     * Orders by String.compareTo, which compares UTF-16 code units and is case-sensitive, so
     * "Zebra" sorts before "alpha".
     */
    private class LabelComparator : Comparator<LabelEntry> {
        override fun compare(lt1: LabelEntry, lt2: LabelEntry): Int {
            return lt1.label.compareTo(lt2.label)
        }

    }

    /**
     * Each list method passes its group's candidate types, in group order, to filterFields.
     */
    private fun listDefaultFields(fields: Set<Int>?): ArrayList<Int> {
        return filterFields(
            defaultFieldCache,
            intArrayOf(7, 8, 9, 28, 19, 18, 4, 1, 3, 22, 33, 71, 50, 51, 52),
            fields)
    }

    private fun listPositionFields(fields: Set<Int>?): ArrayList<Int> {
        return filterFields(positionFieldCache,
                intArrayOf(
                    23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992
                ),
                fields)
    }

    private fun listSpeedFields(fields: Set<Int>?): ArrayList<Int> {
        return filterFields(speedFieldCache,
                intArrayOf(2, 26, 10, 24),
                fields)
    }

    private fun listStatusFields(fields: Set<Int>?): ArrayList<Int> {
        return filterFields(statusFieldCache,
                intArrayOf(14, 15, 16, 12, 31, 32, 34, 56, 57, 30),
                fields)
    }

    /**
     * A null filter with a non-null cache returns the cache. Otherwise the list is computed again.
     * Example: refFields [2, 26, 10, 24] with filter {2} give [26, 10, 24].
     */
    private fun filterFields(cache: ArrayList<Int>?, refFields: IntArray, fields: Set<Int>?): ArrayList<Int> {
        return if (cache == null || fields != null) selectAvailable(refFields, fields) else cache
    }

    /**
     * Keeps the order of refFields. It drops types missing from allFields and those contained in
     * the filter.
     */
    private fun selectAvailable(refFields: IntArray, filter: Set<Int>?): ArrayList<Int> {
        val list = ArrayList<Int>()
        for (idx in refFields) {
            if (allFields.contains(idx) && (filter == null || !filter.contains(idx))) list.add(idx)
        }
        return list
    }

    /**
     * Labels are looked up and sorted by text before the group is added. Empty lists add no group.
     */
    private fun addGroup(name: String, fields: ArrayList<Int>) {
        if (fields.size > 0) {
            val tmFields = buildLabelList(appContext, fields)
            Collections.sort(tmFields, LabelComparator())
            fieldGroups?.add(FieldGroup(name, tmFields))
        }
    }

    /**
     * A RemoteException is logged; values read before the failure stay updated. Destination and
     * track values change only while their flags are set and otherwise keep the last values
     * received.
     */
    private fun syncFromService() {
        try {
            trackingService?.let { s ->
                stateFlags = s.stateValue
                speed = s.speed
                speedAvg = s.averageSpeed

                maxSpeed = s.maxSpeed
                totalMaxSpeed = s.totalMaxSpeed
                trackStats = s.altitudeInfo

                heading = s.heading
                orientation = s.orientationSensor

                distance = s.distance
                totalDistance = s.totalDistance

                acceleration = s.acceleration

                location = s.lastFixLocation
                duration = s.elapsedTime
                pauseDuration = s.pausedTime

                hasDestination = BitFlags.hasFlags(stateFlags, 3584)
                if (hasDestination) {
                    destinationDistance = s.targetDistance
                    courseToDestination = s.targetBearing
                    destinationName = s.targetName
                    destinationDistanceValue = UnitFormatter.formatDistanceAuto(destinationDistance, false, null)
                    navigationDistance = s.navigationDistance
                    deltaInfo = s.arrivalInfo

                    hasTrack = BitFlags.hasFlags(stateFlags, 3072)
                    if (hasTrack) {
                        trackId = s.routeId
                        remainingDistance = s.remainingDistance
                    }
                }
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTagged(e)
        }
    }

    companion object {
        /**
         * Placeholder shown wherever a value is not available.
         */
        private const val MISSING = "--"
        /**
         * Item ids of the two context-menu entries created in onCreateContextMenu.
         */
        private const val MENU_ITEM_REPLACE_FIELD = 349892
        private const val MENU_ITEM_ACTION = 349893

        /**
         * Builds label entries in the order of values; addGroup sorts them afterwards.
         */
        private fun buildLabelList(ctx: Context, values: ArrayList<Int>): ArrayList<LabelEntry> {
            val size = values.size
            val list = ArrayList<LabelEntry>()
            for (i in 0..size - 1) {
                val type = values[i]
                list.add(LabelEntry(getLabel(ctx, type), type))
            }
            return list
        }

        /**
         * Unknown types get the fallback label. Fields 24, 26 and 34 append a suffix in
         * parentheses to a shared base label, for example 26 gives the field 3 label followed by "
         * (" + label_suffix + ")".
         */
        fun getLabel(ctx: Context, type: Int) : String {
            val label: String? = when (type) {
                1 -> ctx.getString(R.string.tm_field_1)
                2 -> ctx.getString(R.string.tm_field_2)
                3 -> ctx.getString(R.string.tm_field_3)
                4 -> ctx.getString(R.string.tm_field_4)
                5 -> ctx.getString(R.string.tm_field_5)
                6 -> ctx.getString(R.string.tm_field_6)
                7 -> ctx.getString(R.string.tm_field_7)
                40 -> ctx.getString(R.string.tm_field_40)
                41 -> ctx.getString(R.string.tm_field_41)
                70 -> ctx.getString(R.string.tm_field_70)
                71 -> ctx.getString(R.string.tm_field_71)
                8 -> ctx.getString(R.string.tm_field_8)
                9 -> ctx.getString(R.string.tm_field_9)
                10 -> ctx.getString(R.string.tm_field_10)
                12 -> ctx.getString(StringRes.tm_field_12)
                26 -> ctx.getString(R.string.tm_field_3) + " (" + ctx.getString(R.string.label_suffix) + ")"
                28 -> ctx.getString(R.string.tm_field_28)
                2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 ->
                    ProjectionRegistry.getInstance().labelFor(ctx, type)
                14 -> ctx.getString(R.string.tm_field_14)
                15 -> ctx.getString(R.string.tm_field_15)
                16 -> ctx.getString(R.string.tm_field_16)
                18 -> ctx.getString(R.string.tm_field_18)
                19 -> ctx.getString(StringRes.tm_field_19)
                20 -> ctx.getString(R.string.tm_field_20)
                21 -> ctx.getString(R.string.tm_field_21)
                22 -> ctx.getString(R.string.tm_field_22)
                23 -> ctx.getString(R.string.tm_field_23)
                24 -> ctx.getString(R.string.tm_field_24) + " (" + ctx.getString(R.string.label_suffix) + ")"
                32 -> ctx.getString(R.string.tm_field_32)
                33 -> ctx.getString(R.string.tm_field_33)
                34 -> ctx.getString(R.string.tm_field_24) + " (" + ctx.getString(StringRes.navigation) + ")"
                50 -> ctx.getString(StringRes.tm_field_50)
                51 -> ctx.getString(StringRes.tm_field_51)
                52 -> ctx.getString(R.string.tm_field_52)
                55 -> ctx.getString(R.string.tm_field_55)
                56 -> "ETA"
                57 -> "ETR"
                58 -> ctx.getString(R.string.tm_field_58)
                60 -> "Watts"
                61 -> "Calories"
                62 -> "GPS Status"
                63 -> "#Sat"
                64 -> ctx.getString(R.string.tm_field_64)
                else -> ctx.getString(StringRes.fallback_label)
            }
            return label!!
        }
    }

}
