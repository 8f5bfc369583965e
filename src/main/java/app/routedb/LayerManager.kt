package app.routedb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.AppContext
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.TileLayerBase
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo.BoundingBox
import org.json.JSONObject
import wms.WmsUrls
import com.miberen.mapapp.MapAppSpecifics
import com.miberen.mapapp.TiledMapLayer
import R.AppLog

/**
 * The app's layers: the base layers and overlays of the flavour, written into the table
 * "layers" by [MapAppSpecifics.populateLayers] when the database is made (and again by
 * [MapAppSpecifics.upgradeLayers] when the flavour's dbVersion rises), and the layers the user
 * added (user_defined = 1). [EventType] describes one row; [createLayer] builds its layer.
 */
class LayerManager private constructor(ctx: Context, private val specifics: MapAppSpecifics) :
    SQLiteOpenHelper(ctx, "layers.db", null, specifics.dbVersion) {

    private val appContext = ctx

    /** The lists read last, by kind, for callers that may not read the database now. */
    private val lastRead = HashMap<String, List<EventType>>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE layers (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, desc TEXT, class TEXT NOT NULL," +
                " user_defined INTEGER DEFAULT 0, cache_intern INTEGER, bulkdownload INTEGER, min_zoom INTEGER, max_zoom INTEGER," +
                " crs INTEGER, uuid TEXT, opacity REAL, overlay INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, config TEXT)"
        )
        db.execSQL("CREATE TABLE layers_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER, time INTEGER)")
        specifics.populateLayers(appContext, db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        specifics.upgradeLayers(appContext, db, oldVersion, newVersion)
    }

    /**
     * The built-in layers, or with [userDefined] the user's, base layers or with [overlays] the
     * overlays, in the order they were added. [allowHeavyLifting] is false while the map is busy
     * drawing: then the list read last of that kind is given when there is one.
     */
    @JvmOverloads
    fun getLayerInfos(allowHeavyLifting: Boolean, userDefined: Boolean = false, overlays: Boolean = false): List<EventType> {
        val kind = "$userDefined/$overlays"
        if (!allowHeavyLifting) lastRead[kind]?.let { return it }
        return query("user_defined=? AND overlay=?", if (userDefined) "1" else "0", if (overlays) "1" else "0")
            .also { lastRead[kind] = it }
    }

    /** The built-in layers of the kind, then the user's when they may be read ([withUserLayers]). */
    fun getLayers(withUserLayers: Boolean, overlays: Boolean): List<EventType> =
        getLayerInfos(true, false, overlays) + if (withUserLayers) getLayerInfos(true, true, overlays) else emptyList()

    fun findLayer(id: Long): EventType? = query("_id=?", id.toString()).firstOrNull()

    /** The layer that [lookup] names, or null. */
    fun findLayer(ctx: Context, lookup: LayerLookup): TiledMapLayer? = when (lookup) {
        is LayerLookup.ById -> findLayer(lookup.id)?.let { createLayer(ctx, it) }
    }

    /**
     * The layer of [type], with the row's id as its [TiledMapLayer.id]; a layer the user added is
     * initialised with its stored settings. Null when its class cannot be made.
     */
    fun createLayer(ctx: Context, type: EventType): TiledMapLayer? = try {
        specifics.instantiateLayer(Class.forName(type.className!!)).also { layer ->
            layer.id = type.id
            if (!type.isBuiltIn) readConfig(type.id)?.let { layer.init(ctx, userConfig(layer, JSONObject(it)), null) }
        }
    } catch (e: Exception) {
        AppLog.logError(e)
        null
    }

    /**
     * Adds [layer], which the user defined with [cfg] (and the settings of its own kind, [extra]),
     * as a row with user_defined = 1; the new row, or null when it cannot be written.
     */
    fun addUserLayer(layer: TiledMapLayer, cfg: TiledMapLayer.InitConfig, extra: String? = null): EventType? {
        val json = JSONObject().put("baseUrl", cfg.baseUrl).put("label", cfg.label).put("cache", cfg.localCacheName)
            .put("ext", cfg.imgFileExt).put("minZoom", cfg.minZoom).put("maxZoom", cfg.maxZoom).put("tileSize", cfg.tileSize)
            .put("cacheable", cfg.cacheable).put("overlay", cfg.tiledOverlay).put("extra", extra)
        val values = ContentValues().apply {
            put("label", cfg.label)
            put("class", layer.javaClass.name)
            put("user_defined", 1)
            put("cache_intern", if (cfg.cacheable) 0 else 1)
            put("bulkdownload", if (cfg.cacheable) 1 else 0)
            put("min_zoom", cfg.minZoom)
            put("max_zoom", cfg.maxZoom)
            put("crs", layer.srid)
            put("uuid", cfg.localCacheName)
            put("overlay", if (cfg.tiledOverlay) 1 else 0)
            put("config", json.toString())
        }
        val id = writableDatabase.insert("layers", null, values)
        lastRead.clear()
        return if (id == -1L) null else findLayer(id)
    }

    /** Stores the online tile layer of the wizard ([layer], initialised with its config). */
    fun createCache(ctx: Context, layer: CustomTileCacheInfo, cachable: Boolean, overlay: Boolean, bbox: BoundingBox?): EventType? =
        layer.config?.let { addUserLayer(layer, it, it.extra()) }

    /** Stores the WMS layer of the wizard ([layer], its preview) under the name and cache of [def]. */
    fun addWmsLayer(ctx: Context, layer: CustomWMSTiledMapLayer, def: LayerDefinition): EventType? {
        val params = layer.params ?: return null
        val cfg = CustomWMSTiledMapLayer.WmsInitConfig(params, def.label, def.localCacheName ?: "", WmsUrls.mimeToExtension(params.imgFormat),
            layer.maxZoomLevel, layer.minZoomLevel, layer.rasterTileSize, def.overlay)
        layer.init(ctx, cfg, null)
        return addUserLayer(layer, cfg, params.toJson())
    }

    private fun readConfig(id: Long): String? =
        readableDatabase.rawQuery("SELECT config FROM layers WHERE _id=?", arrayOf(id.toString())).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /** The stored settings [json] of a user's layer as the init config of its kind. */
    private fun userConfig(layer: TiledMapLayer, json: JSONObject): TiledMapLayer.InitConfig {
        val base = TiledMapLayer.InitConfig(json.getString("baseUrl"), json.getString("label"), json.optString("cache"),
            json.optString("ext").ifEmpty { null }, json.getInt("minZoom"), json.getInt("maxZoom"), json.getInt("tileSize"),
            json.getBoolean("cacheable"), json.getBoolean("overlay"))
        val extra = json.optString("extra")
        return when (layer) {
            is CustomWMSTiledMapLayer -> CustomWMSTiledMapLayer.WmsInitConfig(CustomWMSTiledMapLayer.WmsLayerParams.parse(extra)!!,
                base.label, base.localCacheName ?: "", base.imgFileExt, base.maxZoom, base.minZoom, base.tileSize, base.tiledOverlay)
            is CustomTileCacheInfo -> CustomTileCacheInfo.Config.from(base, JSONObject(extra))
            is TileLayerBase -> TileLayerBase.MapFileInitConfig(java.io.File(base.baseUrl), extra.ifEmpty { null }, base.label,
                base.localCacheName ?: "", base.minZoom, base.maxZoom, base.tiledOverlay)
            else -> base
        }
    }

    private fun query(selection: String, vararg args: String): List<EventType> {
        val result = ArrayList<EventType>()
        readableDatabase.query("layers", null, selection, arrayOf(*args), null, null, "_id").use { c ->
            while (c.moveToNext()) {
                val v = ContentValues()
                android.database.DatabaseUtils.cursorRowToContentValues(c, v)
                result.add(
                    EventType(
                        v.getAsLong("_id"), v.getAsString("class"), v.getAsString("label") ?: "", v.getAsInteger("crs") ?: 3857,
                        v.getAsInteger("user_defined") != 1, v.getAsString("uuid"), v.getAsInteger("hidden") == 1,
                        v.getAsInteger("overlay") == 1
                    )
                )
            }
        }
        return result
    }

    /** Name, tile cache and kind (overlay or base layer) of a layer the user adds. */
    class LayerDefinition(var label: String = "", var localCacheName: String? = null, var overlay: Boolean = false)

    /**
     * A layer as the layer lists show it: its row [id], [className], [label], reference system
     * ([srid]), whether it comes with the app ([isBuiltIn]), its [key], and whether the user hid
     * it ([isHidden]).
     */
    open class EventType(
        val id: Long,
        val className: String?,
        val label: String,
        val srid: Int,
        val isBuiltIn: Boolean,
        val key: String?,
        val isHidden: Boolean = false,
        val isOverlay: Boolean = false
    ) {
        override fun toString() = label
    }

    companion object {
        @Volatile
        private var instance: LayerManager? = null

        /** The manager of the app (one per application). */
        fun getInstance(ctx: Context): LayerManager {
            val app = ctx.applicationContext
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: LayerManager(app, AppContext.getMapAppSpecifics(app)).also { instance = it }
            }
        }
    }
}

/**
 * How a layer is looked up.
 */
sealed class LayerLookup {
    class ById(val id: Long) : LayerLookup()
}
