package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import R.AppLog
import android.net.Uri
import java.io.File

/**
 * A map the user added from an MBTiles file ([TiledMapLayer.InitConfig.baseUrl] is its path):
 * its tiles are read from the file's SQLite database ([MbTilesDao]), no server is asked.
 */
class MBTilesTCInfo : TiledMapLayer() {

    private val dao = MbTilesDao()
    private var db: SQLiteDatabase? = null

    override val tileSources: List<CacheType> = listOf(CacheType.MBTile)

    override val cacheType = CacheType.MBTile

    override val database: SQLiteDatabase?
        get() = db

    override fun init(ctx: Context, initConfig: InitConfig, errorReport: ErrorReport?) {
        super.init(ctx, initConfig, errorReport)
        try {
            db = SQLiteDatabase.openDatabase(initConfig.baseUrl, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: Exception) {
            AppLog.logError(e)
            errorReport?.report(initConfig.label, e.localizedMessage)
            isUnavailable = true
        }
    }

    /** The tiles are on the device: none is kept elsewhere. */
    override fun getTileFilePath(tileX: Long, tileY: Long, zoomLevel: Int): String? = null

    /** A name for a tile the file holds, null for others (nothing to load). */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val d = db ?: return null
        if (zoomLevel < minZoomLevel || zoomLevel > maxZoomLevel || !dao.hasTile(d, tx, ty, zoomLevel)) return null
        return Uri.fromFile(File(baseUrl!!)).toString() + "#$zoomLevel/$tx/$ty"
    }

    override fun release() {
        db?.close()
        db = null
    }
}
