/*
 * Reads and writes tiles in the tiles table of an MBTiles SQLite database passed in on each call.
 * Callers give rows in a scheme opposite to the stored tile_row, so getTileBytes, toTileCoords,
 * hasTile and insertTile flip the row first, while queryTileData uses stored coordinates as given.
 * countTiles, hasTile and insertTile log failures and return a default value instead of throwing.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream
import kotlin.math.pow
import R.AppLog as Logger

/**
 * DAO for an mbtiles SQLite file.
 */

class MbTilesDao {

    /**
     * Null when no tile row exists, and also when BitmapFactory cannot decode the stored bytes.
     */
    fun getTileBitmap(db: SQLiteDatabase, tx: Long, ty: Long, z: Int): Bitmap? {
        return getTileBytes(db, tx, ty, z)?.let { data ->
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
    }

    fun getTileBitmapForTile(db: SQLiteDatabase, tile: TileRequest) = getTileBitmap(db, tile.tileX, tile.tileY, tile.zoom)

    fun getTileBytes(db: SQLiteDatabase, tx: Long, ty: Long, z: Int): ByteArray? {
        val ty2 = flipTileRow(ty, z)
        return queryTileData(db, tx, ty2, z)
    }

    /**
     * Expects an already-flipped row and returns the first matching blob or null; use closes the
     * cursor even if reading throws.
     */
    fun queryTileData(db: SQLiteDatabase, tx: Long, ty: Long, z: Int): ByteArray? {
        var data: ByteArray? = null
        val cursor = db.rawQuery("select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?",
            arrayOf(tx.toString(), ty.toString(), z.toString()))
        cursor.use { c ->
            if (c.moveToFirst()) {
                data = c.getBlob(c.getColumnIndexOrThrow("tile_data"))
            }
        }

        return data
    }

    fun toTileCoords(tx: Long, ty: Long, z: Int): MBTileCoords {
        val ty2 = flipTileRow(ty, z)

        return MBTileCoords(tx, ty2, z)
    }

    fun toTileCoordsForTile(tile: TileRequest) = toTileCoords(tile.tileX, tile.tileY, tile.zoom)

    /**
     * Mirrors the row across the 2^z rows of zoom z: at z=3 there are 8 rows, so row 0 becomes 7
     * and row 5 becomes 2. Applying it twice gives back the original row.
     */
    fun flipTileRow(ty: Long, z: Int): Long {
        return 2.0.pow(z.toDouble()).toLong() - ty - 1L
    }

    /**
     * Returns 0 both for an empty table and for a query that failed.
     */
    fun countTiles(db: SQLiteDatabase): Long {
        var count = 0L
        try {
            db.rawQuery("SELECT COUNT(*) FROM tiles", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    count = cursor.getLong(0) // Access the first column value as a Long
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return count
    }

    @Throws(IOException::class)
    fun insertTileFromStream(db: SQLiteDatabase, tile: TileRequest, tileBmpInputStream: InputStream): Int {
        // Reads the whole stream into memory; the stream is not closed here.
        val tileData = tileBmpInputStream.readBytes()
        return insertTile(db, tile, tileData)
    }

    /**
     * Stores the flipped coordinates and replaces any tile already at that zoom, column and row,
     * inside its own transaction. It returns the byte count even when the insert failed, since
     * errors are only logged.
     */
    fun insertTile(db: SQLiteDatabase, tile: TileRequest, tileData: ByteArray): Int {
        val bytesTotal = tileData.size

        // flip y by default
        val tileCoords = toTileCoordsForTile(tile)

        val values = ContentValues()
        values.put("zoom_level", tileCoords.z)
        values.put("tile_column", tileCoords.tx)
        values.put("tile_row", tileCoords.ty)
        values.put("tile_data", tileData)

        try {
            db.beginTransaction()
            try {
                db.insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return bytesTotal
    }

    /**
     * Checks only for a row at the flipped position; a failed query also gives false.
     */
    fun hasTile(db: SQLiteDatabase, tx: Long, ty: Long, z: Int): Boolean {
        val ty2 = flipTileRow(ty, z)

        var result = false

        try {
            db.rawQuery(
                "SELECT 1 FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                arrayOf(z.toString(), tx.toString(), ty2.toString())
            ).use { cursor ->
                result = cursor.moveToFirst() // If a row exists, returns true
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        return result
    }

    data class MBTileCoords(val tx: Long, val ty: Long, val z: Int)
}
