package app.routedb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteChangeListener
import com.miberen.mapapp.RouteFormats
import com.miberen.mapapp.RouteStore
import com.miberen.mapapp.GeocoderProvider
import app.export.ImportListener
import app.export.RouteReader
import app.export.RouteWriter
import app.export.TrackBuilder
import app.listeners.ChangeListenerSource
import geo.BoundingBox
import geo.GeoPoint
import model.InstructionRefParser
import model.TrackPoint as LatLng
import model.ListItem
import model.RouteBundle
import model.RouteInfo
import model.RouteInstruction
import model.Track
import res.StringRes
import R.AppLog
import R.GeoUtils
import R.IntervalCodec
import R.PointReducer
import java.io.File
import java.io.IOException
import java.util.ArrayList
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * Manages the Routes DB.
 */
class RouteDatabase private constructor(ctx: Context) : RouteStore, ChangeListenerSource,
    DatabaseProvider {

    /**
     * The constructor is private, so instances are only created through this companion.
     */
    companion object : GeocoderProvider<RouteDatabase>(::RouteDatabase) {

        const val ROUTE_LIMIT = 8

        /**
         * countRoutes uses ROUTE_COLUMNS[0] as the counted column, so "_id" must stay the first
         * entry.
         */
        private val ROUTE_COLUMNS = arrayOf(
            "_id", "name", "activity", "desc", "icon", "distance", "points",
            "time", "rtime", "elev", "src", "provider", "profile", "instrRef", "imported", "itemType", "parentId", "global_id"
        )

        // Columns queried from the route points table
        private val ROUTE_POINT_COLUMNS = arrayOf("route_id", "lat", "lon", "alt", "label")
        /**
         * routecontour has no label column, so contour points never carry labels.
         */
        private val CONTOUR_COLUMNS = arrayOf("route_id", "lat", "lon", "alt")
        private val INSTRUCTION_COLUMNS =
            arrayOf("_id", "route_id", "txt", "distance", "rtime", "interval", "sign", "exit_no", "turn_angle")
    }

    /** application context. */
    private val appContext = ctx.applicationContext

    private val listeners = ArrayList<RouteChangeListener>()

    /**
     * The [SQLiteDatabase] instance.
     */
    private val database = RouteDbHelper(appContext).writableDatabase

    override fun addChangeListener(l: RouteChangeListener) {
        // Adding and removing listeners are synchronized on the list itself.
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    override fun removeChangeListener(l: RouteChangeListener): Boolean {
        return synchronized(listeners) {
            listeners.remove(l)
        }
    }

    override fun getDatabase(): SQLiteDatabase {
        return database
    }

    /**
     * itemType 1 marks a folder row. The value returned is the new row ID, or -1 when the insert
     * fails.
     */
    fun createFolder(ctx: Context, name: String): Long {
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("desc", ctx.getString(ResourceIds.rl_routefolder_desc))
        cv.put("time", System.currentTimeMillis())
        cv.put("itemType", 1)
        return database.insert("routes", "name", cv)
    }

    fun saveRouteFromStored(routeId: Long, doAutoFilter: Boolean): Long {
        // Returns -1 when the route does not exist. With doAutoFilter the copy is named "<name>
        // (<tracked>)", otherwise it uses the duplicate_of text.
        val ri = getRouteInfo(routeId) ?: return -1L
        val sb = StringBuilder()
        if (doAutoFilter) {
            sb.append(ri.name).append(" (")
            sb.append(appContext.getString(ResourceIds.tracked))
            sb.append(")")
        } else {
            sb.append(appContext.getString(ResourceIds.duplicate_of, ri.name))
        }
        ri.name = sb.toString()

        val bbox = BoundingBox()
        val routePoints = getRoutePoints(routeId)
        val contourPoints = getContourPoints(routeId)
        // A copy without route points is not saved. The route info has already been renamed in
        // memory at this point, but nothing is written.
        if (routePoints.isNullOrEmpty()) {
            return -1
        }
        if (doAutoFilter) {
            // reverse the point order
            routePoints.reverse()
        }
        // Both lists are reversed together so contour and points keep the same direction. Without
        // doAutoFilter the contour keeps its stored order and the box comes from the route points.
        if (doAutoFilter && !contourPoints.isNullOrEmpty()) {
            contourPoints.reverse()
            bbox.set(BoundingBox.fromPoints(contourPoints))
        } else {
            bbox.set(BoundingBox.fromPoints(routePoints))
        }
        val rb = RouteBundle(ri, bbox, routePoints, contourPoints)

        // saveRouteBundle inserts a new routes row, so the returned ID belongs to the copy, not to
        // routeId.
        return saveRouteBundle(rb)
    }

    /**
     * Delete a route.
     *
     * @param id The route ID.
     */
    private fun deleteRoute(id: Long) {
        // The route row, its points, its contour and its instructions are deleted in one
        // transaction. Any failure is logged and the transaction is left unmarked, so all four
        // deletes roll back together.
        try {
            database.beginTransaction()
            val ids = arrayOf(id.toString())
            database.delete("routes", "_id=?", ids)
            database.delete("routepoints", "route_id=?", ids)
            database.delete("routecontour", "route_id=?", ids)
            database.delete("instructions", "route_id=?", ids)
            database.setTransactionSuccessful()

        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
        } finally {
            database.endTransaction()
        }
    }


    fun deleteRoutes(ids: LongArray) {
        try {
            // The deleteRoute calls run as nested transactions inside this one. With
            // SQLiteDatabase, if any inner transaction is not marked successful, the whole batch
            // is rolled back when the outer one ends, even though deleteRoute only logs the error
            // and this call returns normally.
            database.beginTransaction()
            for (id in ids) {
                deleteRoute(id)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun notifyRouteListeners(ids: LongArray) {
        // Every listener receives the ROUTE kind with the changed IDs. This runs on the caller's
        // thread.
        val snapshot = synchronized(listeners) { ArrayList(listeners) }
        if (!snapshot.isEmpty()) {
            for (l in snapshot) {
                l.onItemsChanged(RouteChangeListener.ChangeKind.ROUTE, ids)
            }
        }
    }

    override fun exportRoutes(
        ctx: Context,
        format: RouteFormats.RouteFormat,
        toDir: File,
        fileName: String?,
        itemIDs: LongArray
    ): File? {
        // With no IDs, no file is created and null is returned.
        if (itemIDs.isEmpty()) {
            return null
        }

        val routes = ArrayList<RouteBundle>()
        val routeInfos = ArrayList<RouteInfo>()

        for (itemID in itemIDs) {
            // IDs with no route row are skipped, so the export may hold fewer routes than were
            // requested.
            val ri = getRouteInfo(itemID) ?: continue

            val points = getRoutePoints(itemID)
            val contourPoints = getContourPoints(itemID)
            // When contour points exist, the bounding box is taken from them. The route points are
            // still passed on as the bundle's main points.
            val routePoints = if (contourPoints != null) contourPoints else points
            if (routePoints != null) {
                val bbox = BoundingBox.fromPoints(routePoints)
                routes.add(RouteBundle(ri, bbox, points!!, contourPoints, null))
                routeInfos.add(ri)
            }
        }

        // An explicit name is adapted to the format by fileNameFor. Otherwise the name is built
        // from the exported routes.
        val fName = if (fileName != null) {
            RouteFormats.fileName(fileName, format)
        } else {
            makeExportFileName(format, routeInfos)
        }
        val targetFile = File(toDir, fName)

        val writer: RouteWriter = RouteWriter.forFormat(ctx, format) ?: throw IllegalArgumentException()

        writer.export(ctx, targetFile, routes)

        return targetFile
    }

    private fun makeExportFileName(format: RouteFormats.RouteFormat, routeInfos: ArrayList<RouteInfo>): String {
        val defaultRouteName = appContext.getString(StringRes.defaultRouteName)
        val exportFileName = appContext.getString(ResourceIds.export_file_name)
        return RouteFormats.createFileName(format, defaultRouteName, exportFileName, routeInfos)
    }

    fun firstRoutePoint(routeId: Long): GeoPoint? {
        // The limit is "1" and no sort order is given, so this is the first row SQLite returns for
        // the route.
        database.query(
            "routepoints", ROUTE_POINT_COLUMNS, "route_id=?",
            arrayOf(routeId.toString()), null, null, null, "1"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToPoint(cursor)
            }
        }

        return null
    }

    /**
     * Query routes.
     *
     * @param selection The selection. E.g. id=1 for querying the route with ID 1. Can be null.
     * @param selectionArgs The selection arguments. Can be null but must correspond
     * to the arguments in the [selection].
     * @param sortOrder The sort order.
     * @param limit The maximum number of rows. Can be null.
     * @return A list of [RouteInfo] instances.
     */
    fun queryRoutes(selection: String?, selectionArgs: Array<String>?, sortOrder: String?, limit: String?): ArrayList<RouteInfo> {
        val routes = ArrayList<RouteInfo>()
        var cursor: Cursor? = null

        val contourProjection = arrayOf("route_id", "lat", "lon")

        try {
            // Folders (itemType 1) always sort before plain routes (itemType 0). A caller's
            // sortOrder only orders rows within each item type.
            val so = StringBuilder("itemType").append(" DESC")
            if (null != sortOrder) {
                so.append(", ").append(sortOrder)
            }
            cursor = database.query(
                "routes", ROUTE_COLUMNS, selection, selectionArgs, null, null, so.toString(), limit
            )
        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
        }

        if (null == cursor) {
            return routes
        }

        // Any exception while reading rows is logged, and the routes collected so far are still
        // returned, so the result can be partial.
        try {
            cursor.use { csr ->
                if (csr.moveToFirst()) {
                    do {
                        val id = csr.getLong(csr.getColumnIndexOrThrow("_id"))
                        val routeInfo = RouteInfo(id, csr.getString(csr.getColumnIndexOrThrow("name")))

                        routeInfo.activity = csr.getString(csr.getColumnIndexOrThrow("activity"))
                        routeInfo.description = csr.getString(csr.getColumnIndexOrThrow("desc"))
                        routeInfo.icon = csr.getInt(csr.getColumnIndexOrThrow("icon"))
                        routeInfo.distance = csr.getDouble(csr.getColumnIndexOrThrow("distance"))
                        routeInfo.pointCount = csr.getInt(csr.getColumnIndexOrThrow("points"))
                        routeInfo.time = csr.getLong(csr.getColumnIndexOrThrow("time"))
                        routeInfo.routeTime = csr.getLong(csr.getColumnIndexOrThrow("rtime"))
                        routeInfo.imported = csr.getInt(csr.getColumnIndexOrThrow("imported")) > 0
                        routeInfo.parentId = csr.getLong(csr.getColumnIndexOrThrow("parentId"))
                        routeInfo.globalId = csr.getLong(csr.getColumnIndexOrThrow("global_id"))
                        routeInfo.isFolder = csr.getInt(csr.getColumnIndexOrThrow("itemType")) > 0

                        routeInfo.elevation = csr.getInt(csr.getColumnIndexOrThrow("elev"))
                        routeInfo.source = csr.getInt(csr.getColumnIndexOrThrow("src"))

                        routeInfo.provider = csr.getString(csr.getColumnIndexOrThrow("provider"))
                        routeInfo.profile = csr.getString(csr.getColumnIndexOrThrow("profile"))

                        val refStr = csr.getString(csr.getColumnIndexOrThrow("instrRef"))
                        routeInfo.instructionRef = InstructionRefParser.parse(refStr)

                        routeInfo.hasElevation = routeInfo.elevation > 0
                        routeInfo.hasContour = false

                        // Each route row costs two extra queries, one on the contour and one on
                        // the instructions. They only set the hasContour and hasInstructions
                        // flags.
                        val cntrCursor = database.query(
                            "routecontour", contourProjection, "route_id=?",
                            arrayOf(id.toString()), null, null, null, null
                        )
                        if (cntrCursor != null) {
                            if (cntrCursor.moveToFirst() && cntrCursor.count > 0) {
                                routeInfo.hasContour = true
                            }
                            cntrCursor.close()
                        }

                        var instrcsr: Cursor? = null
                        try {
                            instrcsr = database.query(
                                "instructions", INSTRUCTION_COLUMNS, "route_id=?",
                                arrayOf(id.toString()), null, null, null, null
                            )
                            // hasInstructions is only ever set to true here. Routes without
                            // instructions keep the RouteInfo default.
                            if (instrcsr != null && instrcsr.moveToFirst() && instrcsr.count > 0) {
                                routeInfo.hasInstructions = true
                            }
                        } catch (ex: Exception) {
                            AppLog.logErrorTagged(ex)
                        } finally {
                            instrcsr?.close()
                        }

                        routes.add(routeInfo)
                    } while (csr.moveToNext())

                }
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }

        return routes
    }

    /**
     * Query the routes with the given IDs.
     *
     * @param routeIds The route IDs.
     * @return A list of [RouteInfo] instances or `null` if no IDs are given.
     */
    fun queryRoutesByIds(routeIds: List<Number>): List<RouteInfo>? {
        // An empty ID list yields null, not an empty list.
        if (routeIds.isEmpty()) {
            return null
        }

        val itemCount = routeIds.size
        val selectionArgs = Array(itemCount) { "" }

        // For IDs 4, 7 and 9 this builds "_id IN (?, ?, ?)" with the arguments "4", "7", "9". Each
        // Number is first converted with toLong, so fractions are cut off.
        val sb = StringBuilder("_id").append(" IN (")
        for (i in 0 until itemCount) {
            sb.append("?")
            if (i < itemCount - 1) sb.append(", ")
            selectionArgs[i] = routeIds[i].toLong().toString()
        }
        sb.append(")")

        return queryRoutes(sb.toString(), selectionArgs, null, null)
    }

    fun queryRoutesByIdArray(routeIds: LongArray): List<RouteInfo>? {
        return queryRoutesByIds(routeIds.toList())
    }

    /**
     * Get the route with the given ID.
     *
     * @return The [RouteInfo] or `null` if not found.
     */
    fun getRouteInfo(id: Long): RouteInfo? {
        // Returns null for an unknown ID, since queryRoutes then yields an empty list.
        return queryRoutes("_id=?", arrayOf(id.toString()), null, null).firstOrNull()
    }

    /**
     * How many instructions are stored for the given route.
     *
     * @param routeId The route ID.
     * @return The number of instruction records or `-1` on error.
     */
    fun countInstructions(routeId: Long): Long {
        return try {
            // Returns -1 when the query fails, so a result of -1 is distinct from a count of 0.
            database.compileStatement("SELECT COUNT(*) FROM instructions WHERE route_id=$routeId").use { it.simpleQueryForLong() }
        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
            -1L
        }
    }

    /**
     * How many routes are stored.
     *
     * @return The number of route records.
     */
    fun countRoutes(): Long {
        return try {
            // Counts every row in routes, folders included, because there is no itemType filter.
            database.compileStatement("SELECT COUNT(${ROUTE_COLUMNS[0]}) FROM routes").use { it.simpleQueryForLong() }
        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
            -1L
        }
    }

    /**
     * Get all route points for the given route ID.
     *
     * @param routeId The route ID.
     * @return An [ArrayList] of [GeoPoint] instances belonging to the given route.
     */
    fun getRoutePoints(routeId: Long): ArrayList<GeoPoint>? {
        return queryRoutePoints("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Get all instructions for the given route ID.
     *
     * @param routeId The route ID.
     * @return An [ArrayList] of [RouteInstruction] instances belonging to the given route.
     */
    fun getInstructions(routeId: Long): ArrayList<RouteInstruction>? {
        return queryInstructions("route_id =?", arrayOf(routeId.toString()), null)
    }

    /**
     * Query the instructions.
     *
     * @param selection The selection string. E.g. `route_id=6`.
     * @param selectionArgs The selection arguments.
     * @param sortOrder How to sort the result. Can be `null` then no sorting will be performed.
     * @return The [ArrayList] of [RouteInstruction] or `null` if nothing was found.
     */
    private fun queryInstructions(selection: String?, selectionArgs: Array<String>?, sortOrder: String?): ArrayList<RouteInstruction>? {
        // getInstructions passes no sort order, so rows come back in whatever order SQLite yields
        // them. A route without instructions yields null.
        val cursor = database.query("instructions", INSTRUCTION_COLUMNS, selection, selectionArgs, null, null, sortOrder)
        cursor?.use { instrCursor ->
            if (instrCursor.moveToFirst()) {
                val result = ArrayList<RouteInstruction>()
                do {
                    val instr = RouteInstruction()

                    instr.id = instrCursor.getLong(instrCursor.getColumnIndexOrThrow("_id"))
                    instr.text = instrCursor.getString(instrCursor.getColumnIndexOrThrow("txt"))
                    instr.distance = instrCursor.getDouble(instrCursor.getColumnIndexOrThrow("distance"))
                    instr.time = instrCursor.getLong(instrCursor.getColumnIndexOrThrow("rtime"))
                    // The sign column holds the TurnSign ordinal written in saveRouteBundle, so
                    // reordering or inserting enum entries changes the meaning of every stored
                    // row. An ordinal outside the enum's range throws here, and the exception
                    // leaves this method.
                    instr.sign = RouteInstruction.TurnSign.entries.toTypedArray()[instrCursor.getInt(instrCursor.getColumnIndexOrThrow("sign"))]
                    // If the stored interval cannot be decoded, startIndex and endIndex keep their
                    // defaults.
                    val indexPair = IntervalCodec.decode(instrCursor.getString(instrCursor.getColumnIndexOrThrow("interval")))
                    if (indexPair != null) {
                        instr.startIndex = indexPair[0]
                        instr.endIndex = indexPair[1]
                    }

                    // These columns are only taken from rows with a roundabout sign, matching the
                    // writer in saveRouteBundle. Other instructions keep the RouteInstruction
                    // defaults.
                    if (   instr.sign.code == RouteInstruction.TurnSign.UseRoundabout.code
                        || instr.sign.code == RouteInstruction.TurnSign.UseRoundaboutLeft.code) {
                        instr.exitNumber = instrCursor.getInt(instrCursor.getColumnIndexOrThrow("exit_no"))
                        instr.turnAngle = instrCursor.getDouble(instrCursor.getColumnIndexOrThrow("turn_angle"))
                    }

                    result.add(instr)

                } while (instrCursor.moveToNext())

                return result
            }
        }
        return null
    }

    /**
     * Query the route points.
     * @param selection The selection string. E.g. `route_id=2378`.
     * @param selectionArgs The selection arguments.
     * @param sortOrder How to sort the result. Can be `null` then no sorting will be performed.
     *
     * @return An [ArrayList] of [GeoPoint] instances that belong to the route
     * wit the ID given in the selection.
     */
    private fun queryRoutePoints(
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): ArrayList<GeoPoint>? {

        database.query("routepoints", ROUTE_POINT_COLUMNS, selection, selectionArgs, null, null,
            sortOrder ).use { cursor ->
            if (null != cursor) {
                val result = ArrayList<GeoPoint>()

                // This returns an empty list, not null, when a route has no points.
                // queryContourPoints returns null in that case, which is why callers treat the two
                // differently.
                while (cursor.moveToNext()) {
                    result.add(cursorToPoint(cursor))
                }
                return result
            }
        }
        return null
    }

    /**
     * Query the contour points.
     *
     * @param selection The selection string. E.g. `route_id=830`.
     * @param selectionArgs The selection arguments.
     * @param sortOrder How to sort the result. Can be `null` then no sorting will be performed.
     *
     * @return An [ArrayList] of [GeoPoint] instances that belong to the route
     * wit the ID given in the selection.
     */
    private fun queryContourPoints(
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): ArrayList<GeoPoint>? {

        database.query("routecontour", CONTOUR_COLUMNS, selection, selectionArgs, null, null,
            sortOrder ).use { cursor ->
            if (null != cursor) {
                val result = ArrayList<GeoPoint>()

                while (cursor.moveToNext()) {
                    val lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"))
                    val lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))
                    val elev = cursor.getFloat(cursor.getColumnIndexOrThrow("alt"))

                    result.add(GeoPoint(lat, lon, elev.toDouble()))
                }

                // An empty contour is reported as null, so a non-null result here always has at
                // least one point.
                return if (result.isEmpty()) {
                    null
                } else result
            }
        }
        return null
    }

    /**
     * Get all contour points for the given route ID.
     *
     * @param routeId The route ID.
     * @return An [ArrayList] of [GeoPoint] instances belonging to the given route.
     */
    fun getContourPoints(routeId: Long): ArrayList<GeoPoint>? {
        return queryContourPoints("route_id=?", arrayOf(routeId.toString()), null)
    }

    private fun cursorToPoint(cursor: Cursor): GeoPoint {
        val lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"))
        val lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))
        val elev = cursor.getFloat(cursor.getColumnIndexOrThrow("alt"))

        val point = GeoPoint(lat, lon, elev.toDouble())
        try {
            // The label is optional. A null or empty label is not set, and an error reading it is
            // logged while the point is still returned.
            val label = cursor.getString(cursor.getColumnIndexOrThrow("label"))
            if (null != label && label.isNotEmpty()) {
                point.setAttribute("label", label)
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }

        return point
    }

    /**
     * Create a unique route name by appending the lowest number from 1 to 998 for which
     * no route with that name (compared in lower case) exists in the routes table.
     *
     * @param name The initial name.
     * @return The name with the number appended, or the unchanged name if all numbers are taken.
     */
    fun uniqueRouteName(name: String): String {

        val projection = arrayOf("_id", "name")
        val values = ArrayList<String>()

        database.query("routes", projection, null, null, null,
            null, null ).use { cursor ->
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        val dfThere = cursor.getString(cursor.getColumnIndexOrThrow("name"))!!.trim().lowercase()
                        values.add(dfThere)
                    } while (cursor.moveToNext())
                }
            }
        }

        val sb = StringBuilder(name).append(" ")
        // The plain name is never tried, only "name N" for N from 1 to 998. Existing names are
        // trimmed and lower-cased, and the candidate is lower-cased, so matching ignores case. For
        // example, with "walk 1" and "Walk 2" already stored, "Walk" becomes "Walk 3".
        for (i in 1..998) {
            val l = sb.length
            sb.append("$i")
            val test = sb.toString().lowercase()
            if (!values.contains(test)) {
                return sb.toString()
            } else {
                // Cuts off the number just tried, so sb returns to "name " before the next number
                // is appended.
                sb.delete(l, sb.length)
            }
        }
        return name
    }

    /**
     * Update the values of the given route. The change listeners are notified
     * if the record was updated.
     *
     * @param id The route ID of the entry to update.
     * @param cv The values to update.
     *
     * @return `true` if the record was updated. Otherwise, `false`.
     */
    fun updateRouteValues(id: Long, cv: ContentValues): Boolean {
        // Listeners are told only when a row really changed, so an unknown ID returns false
        // without any notification.
        val changed = database.update("routes", cv, "_id=?", arrayOf(id.toString())) > 0
        if (changed) {
            notifyRouteListeners(longArrayOf(id))
        }
        return changed
    }

    /**
     * Update name and description of the given route. The change listeners are notified
     * if the record was updated.
     *
     * @param ri The routes info instance to update.
     *
     * @return `true` if the record was updated. Otherwise, `false`.
     */
    fun updateRouteInfo(ri: RouteInfo): Boolean {
        val cv = ContentValues()
        cv.put("name", ri.name)
        cv.put("desc", ri.description)
        return updateRouteValues(ri.id, cv)
    }

    /**
     * Replaces all of a route's points in one transaction and refreshes its name, point count,
     * distance and time. Returns info.id on success or -1 after a rollback.
     */
    fun updateRoutePoints(info: RouteInfo, points: List<GeoPoint>): Long {

        var id = -1L
        try {
            val selectionArgs = arrayOf(info.id.toString())

            database.beginTransaction()
            val rvalTime = System.currentTimeMillis()

            val distance = GeoUtils.pathLength(points)
            val cv = ContentValues()
            cv.put("name", info.name)
            cv.put("points", points.size)
            cv.put("distance", distance)
            cv.put("time", rvalTime)

            database.update("routes", cv, "_id=?", selectionArgs)

            // The old points are deleted before the new ones are inserted, inside the same
            // transaction, so a failure keeps the old set.
            database.delete("routepoints", "route_id=?", selectionArgs)

            cv.clear()

            cv.put("route_id", info.id)

            for (geoPoint in points) {
                cv.put("lat", geoPoint.latitude)
                cv.put("lon", geoPoint.longitude)

                var pointLabel = geoPoint.getAttribute("label")
                // cv is reused for every point, so the label must be removed when a point has
                // none. Otherwise the previous point's label would be copied into this row.
                if (pointLabel != null) {
                    cv.put("label", pointLabel)
                } else {
                    cv.remove("label")
                }

                database.insert("routepoints", "route_id", cv)
            }

            database.setTransactionSuccessful()
            return info.id

        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
        } finally {
            database.endTransaction()
        }

        return id
    }

    /**
     * Save a route into the Routes database.
     *
     * @param route The route bundle.
     *
     * @return The ID of the route that has been added. If adding failed for some reason, `-1` is returned.
     */
    fun saveRouteBundle(route: RouteBundle): Long {
        val ri = route.routeInfo
        val rvalTime = System.currentTimeMillis()
        var id = -1L

        // The distance is measured along the contour when there is one, otherwise along the route
        // points. The stored point count always comes from route.points.
        val routePoints = route.contour ?: route.points
        val distance = GeoUtils.pathLength(routePoints)
        try {
            database.beginTransaction()
            val cv = ContentValues()
            cv.put("name", ri.name)
            cv.put("points", route.points.size)
            cv.put("distance", distance)
            cv.put("rtime", ri.routeTime)
            cv.put("time", rvalTime)
            cv.put("imported", 0)

            cv.put("vehicle", route.vehicle)
            cv.put("ascend", route.ascend)
            cv.put("descend", route.descend)

            cv.put("elev", ri.elevation)
            cv.put("src", ri.source)

            cv.put("provider", ri.provider)
            // The profile is only written when it is set, so the column otherwise stays null.
            ri.profile?.apply {
                cv.put("profile", this)
            }

            if (route.hasInstructions()) {
                cv.put("instrRef", ri.instructionRef.serialize())
            }

            cv.put("parentId", ri.parentId)

            // A blank description is not stored, and the column then stays null.
            ri.description?.apply {
                    if (!this.isBlank())
                        cv.put("desc", ri.description)
            }

            id = database.insert("routes", "name", cv)

            if (route.hasPoints()) {
                cv.clear()
                // Route points are stored without altitude or label. Only the contour keeps
                // altitude.
                cv.put("route_id", id)
                for (p in route.points) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    database.insert("routepoints", "route_id", cv)
                }
            }

            if (route.hasContour()) {
                cv.clear()
                cv.put("route_id", id)
                for (p in route.contour!!) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    cv.put("alt", p.altitude)
                    database.insert("routecontour", "route_id", cv)
                }
            }

            if (route.hasInstructions()) {
                cv.clear()
                cv.put("route_id", id)
                for (i in route.instructions!!) {
                    val indexes = IntArray(2)
                    cv.put("txt", i.text)
                    cv.put("rtime", i.time)
                    cv.put("distance", i.distance)
                    indexes[0] = i.startIndex
                    indexes[1] = i.endIndex
                    cv.put("interval", IntervalCodec.encode(indexes))
                    // Stored as the ordinal so queryInstructions can index TurnSign.entries
                    // directly. Both sides must keep using the same enum order.
                    cv.put("sign", i.sign.ordinal)
                    // exit_no and turn_angle are written only for the two roundabout signs. cv is
                    // not cleared per instruction, so values from an earlier roundabout remain in
                    // later rows; queryInstructions reads them back only for roundabout signs.
                    if (  i.sign == RouteInstruction.TurnSign.UseRoundabout
                        || i.sign == RouteInstruction.TurnSign.UseRoundaboutLeft) {
                        cv.put("exit_no", i.exitNumber)
                        cv.put("turn_angle", i.turnAngle)
                    }

                    database.insert("instructions", "route_id", cv)
                }
            }

            database.setTransactionSuccessful()

        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)

            // Any failure returns -1, and endTransaction rolls back the route row together with
            // its points, contour and instructions.
            return -1L

        } finally {
            database.endTransaction()
        }

        return id
    }

    /**
     * Go through all route items and update their parent IDs.
     *
     * @param internalRoutes The route items with their parent IDs.
     */
    fun updateParentIds(internalRoutes: List<RouteInfo>) {
        // beginTransaction comes before try, so endTransaction only runs once a transaction
        // exists. An exception from any update rolls back all parent changes and propagates.
        database.beginTransaction()

        try {
            val values = ContentValues()
            for (ri in internalRoutes) {
                values.put("parentId", ri.parentId)
                val whereArgs = arrayOf(ri.id.toString())
                database.update("routes", values, "_id=?", whereArgs)
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Import a route from a GPX, KML, KMZ or TCX file.
     *
     * @param format The format to import as your set it or as detected.
     * @param uri The URI to import from.
     * @param fileName The name of the new route. If `null`, the default route name is used.
     * @param listener The [ImportListener] passed to the reader.
     * @param importOptions The import options. If `null`, default options are used.
     * @return An array with the ID of the route added to the database or `null` if nothing was imported.
     *
     * @throws IOException if the file could not be read or parsed.
     * @throws JSONException If the parsing of a (malformed) JSON object has failed.
     */
    @Throws(IOException::class, JSONException::class)
    override fun importRoute(
        ctx: Context,
        format: RouteFormats.RouteFormat?,
        uri: Uri,
        fileName: String?,
        listener: ImportListener?,
        importOptions: ImportOptions?
    ): LongArray? {

        // When no format is given, it is detected from the URI. If detection fails, this throws
        // IllegalArgumentException with a localized message.
        val finalFormat = format ?: RouteFormats.detectFormat(ctx, uri)
            ?: throw IllegalArgumentException(ctx.getString(StringRes.unknownFormat))
        val finalOptions = importOptions ?: ImportOptions()

        val reader: RouteReader? = RouteReader.forFormat(finalFormat)

        try {
            if (null != reader) {
                val tracks = TrackBuilder()
                reader.read(ctx, tracks, uri, listener)

                val tlist: List<Track> = tracks.getTracks()
                if (tlist.isNotEmpty()) {
                    // create a simple route from the first track only
                    val track: Track = tlist[0]
                    if (track.hasSegments()) {
                        val seg = track.segments.first()
                        val points = seg.points
                        if (null != points && points.isNotEmpty()) {
                            // save as new route
                            val routeName = fileName ?: ctx.getString(StringRes.defaultRouteName)

                            return saveImportedRoute(
                                points, routeName, finalOptions.reducePoints()
                            )
                        }
                    }
                }
            }
        } catch (se: SAXException) {
            // SAXException is rethrown as IOException so callers only deal with the declared
            // exception types.
            throw IOException(se.localizedMessage)
        }

        // Returns null when the format has no reader, the file has no tracks, or the first segment
        // has no points.
        return null
    }

    /**
     * Save an imported route.
     *
     * @param points The route points.
     * @param routeName The name of the route.
     * @param createPOIs If `true`, the reduced points are stored as route points and the
     * given points as contour. Otherwise, the given points are stored as route points.
     * @return An [LongArray] with the ID of the new route or null if saving the route has failed.
     */
    private fun saveImportedRoute(
        points: ArrayList<LatLng>,
        routeName: String,
        createPOIs: Boolean
    ): LongArray? {
        // The distance is taken from the unreduced input, so it stays the same whether or not the
        // points are reduced.
        val distance = GeoUtils.pathLength(points)


        // With createPOIs, the reduced points become the route points and the full input is stored
        // as contour. Without it, the input is stored as route points and no contour is written.
        val poiList = if (createPOIs) ArrayList<LatLng>() else points
        val altPois = if (createPOIs) points else null

        val pointsList = if (createPOIs) {
            val pr = PointReducer<LatLng>(PointReducer.ReductionStrategy.DistanceStrategy(), LatLng(0.0, 0.0))
            pr.reduce(25.0f, points)
        } else {
            points
        }

        try {
            database.beginTransaction()
            val cv = ContentValues()
            cv.put("name", if (createPOIs) "$routeName (DP)" else routeName)
            // This is the count of stored route points, which is the reduced count when createPOIs
            // is set.
            cv.put("points", pointsList.size)
            cv.put("distance", distance)
            cv.put("time", System.currentTimeMillis())
            // Marks the row as imported; queryRoutes maps any value above 0 to RouteInfo.imported.
            cv.put("imported", 1)

            // Insert Route and get Route-ID
            val routeId = database.insert("routes", "name", cv)

            // prepare the route points
            cv.clear()
            cv.put("route_id", routeId)

            // Insert route points
            for (gp in pointsList) {
                cv.put("lat", gp.latitude)
                cv.put("lon", gp.longitude)

                database.insert("routepoints", "route_id", cv)
            }

            if (altPois != null && altPois.isNotEmpty()) {
                cv.clear()
                cv.put("route_id", routeId)
                for (ll in altPois) {
                    cv.put("lat", ll.latitude)
                    cv.put("lon", ll.longitude)

                    database.insert("routecontour", "route_id", cv)
                }
            }

            database.setTransactionSuccessful()

            return longArrayOf(routeId)

        } catch (ex: Exception) {
            AppLog.logErrorTagged(ex)
        } finally {
            database.endTransaction()
        }

        return null
    }

    /**
     * Helper for the routes database.
     *
     * @param context The context.
     */
    internal class RouteDbHelper(context: Context): SQLiteOpenHelper(context, "routes.db", null, DB_VERSION) {
        companion object {
            /**
             * Raising this requires a matching step in onUpgrade, and onCreate must produce the
             * same schema as running every upgrade in turn.
             */
            private const val DB_VERSION = 12
        }

        /**
         * The same statement is used in onCreate and in the version 5 upgrade, so both produce an
         * identical index. It has no IF NOT EXISTS, so running it on a database that already has
         * the index throws.
         */
        private val indexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        /**
         * Create the databases schema.
         *
         * @param db The database.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // SQLException is logged and not rethrown, so the open still completes with whatever
            // tables were created.
            try {
                // Create a table to store routes
                db.execSQL("CREATE TABLE IF NOT EXISTS routes" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT," +
                        "activity TEXT," +
                        "desc TEXT," +
                        "icon INTEGER," +
                        "distance DOUBLE," +
                        "points INTEGER," +
                        "time INTEGER," +
                        "elev INTEGER DEFAULT 0," +
                        "src INTEGER DEFAULT 0,"+
                        "rtime INTEGER," +
                        "bbox TEXT," +
                        "vehicle TEXT," +
                        "ascend DOUBLE," +
                        "descend DOUBLE," +
                        "imported INTEGER," +
                        "type INTEGER DEFAULT 0," +
                        "provider TEXT," +
                        "profile TEXT," +
                        "instrRef TEXT," +
                        "itemType INTEGER DEFAULT 0," +
                        "parentId INTEGER DEFAULT -1," +
                        "global_id INTEGER DEFAULT -1" +
                        ");")

                // create table to store to route points
                db.execSQL("CREATE TABLE IF NOT EXISTS routepoints" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE," +
                        "label TEXT" +
                        ");"
                )

                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE" +
                        ");"
                )

                db.execSQL("CREATE TABLE IF NOT EXISTS instructions" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "txt TEXT," +
                        "distance DOUBLE," +
                        "rtime INTEGER," +
                        "interval TEXT," +
                        "sign INTEGER DEFAULT 0," +  // the TurnSign ordinal
                        "exit_no INTEGER," +
                        "turn_angle DOUBLE" +
                        ");"
                )

                db.execSQL(indexSql)
            } catch (se: SQLException) {
                AppLog.logErrorTagged(se)
            }

        }

        /**
         * App upgrade was detected. Migrate from given `oldVersion` to this [DB_VERSION].
         *
         * @param db The database.
         * @param oldVersion The version to migrate from.
         * @param newVersion The version to migrate to.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Each step checks oldVersion < N, so an upgrade from 3 to 12 runs steps 4 through 12
            // in order.
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;")
            }

            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE" +
                        ");")
            }

            if (oldVersion < 4 && newVersion >= 4) {
                AppLog.log("Upgrading route database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    db.execSQL(StringBuilder("ALTER TABLE ")
                            .append("routes")
                            .append(" ADD COLUMN ")
                            .append("itemType")
                            .append(" INTEGER DEFAULT 0;")
                            .toString())

                    db.execSQL(StringBuilder("ALTER TABLE ")
                            .append("routes")
                            .append(" ADD COLUMN ")
                            .append("parentId")
                            .append(" INTEGER DEFAULT -1;")
                            .toString())

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 &&newVersion >= 5) {
                db.beginTransaction()
                try {
                    AppLog.log("Upgrading route db to version 5. Creating index and adding column...")
                    AppLog.log(indexSql)
                    db.execSQL(indexSql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    AppLog.log("Upgrading route db to version 6. Adding column elev...")

                    db.execSQL("ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.log("Upgrading route db to version 7. Adding routing columns ...")
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN rtime INTEGER;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN bbox TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN vehicle TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN ascend DOUBLE;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN descend DOUBLE;")

                    db.setTransactionSuccessful()
                } catch (ex: Exception) {
                    AppLog.logErrorTagged(ex)
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.log("Upgrading route db to version 8. Adding route instructions table ...")

                db.beginTransaction()
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions" +
                            " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "txt TEXT," +
                            "distance DOUBLE," +
                            "rtime INTEGER," +
                            "interval TEXT," +
                            "sign INTEGER DEFAULT 0," +  // the TurnSign ordinal
                            "exit_no INTEGER," +
                            "turn_angle DOUBLE" +
                            ");")

                    db.setTransactionSuccessful()
                } catch (ex: Exception) {
                    // As in the version 7 step, a failure is logged and the upgrade continues.
                    AppLog.logErrorTagged(ex)
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN type INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN provider TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 11 && newVersion >= 11) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN profile TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN instrRef TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

    }

    /**
     * Only folder rows (itemType 1) are listed, sorted by name. Only _id and name are read from
     * each row.
     */
    override fun listFolders(): List<ListItem> {
        val result = mutableListOf<ListItem>()
        val projection = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")

        database.query("routes", projection, "itemType=?",
            arrayOf("1"), null, null, "name ASC" ).use { cursor ->
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                    val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                    result.add(ListItem(id, name, true))
                }
            }
        }

        return result
    }
}
