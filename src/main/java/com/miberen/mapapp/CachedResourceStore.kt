/*
 * Persists string values in one SQLite table, keyed by a cache id, and reads them back. storeValue
 * looks up existing rows through queryEntries, then updates them or inserts a new row, and stamps
 * each write with the current time in milliseconds. getCachedValue runs the same query, and its
 * default ordering of newest id first decides which row is returned when several share a key. The
 * constructor is private, so instances come only from the factory lambda passed to the companion's
 * base class.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import R.AppLog as Logger

class CachedResourceStore private constructor(context: Context) {
	/**
	 * Simple Cache entry.
	 */
	class CacheEntry {
		var id: Long = -1
		var cacheId: String? = null
		var value: String? = null
		var lastUpdate: Long = -1
	}

	/**
	 * Database helper for the cache table.
	 */
	private class CacheDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "cached_resources.db", null, 1) {

		companion object {
			const val TABLE = "cached"

			const val COL_ID = "_id"
			const val COL_CACHE_ID = "cacheId"
			const val COL_VALUE = "value"
			const val COL_LAST_UPDATE = "lastUpdate"
		}

		override fun onCreate(db: SQLiteDatabase) {
			// The cacheId column has no uniqueness constraint, so one row per key depends on
			// storeValue updating an existing row rather than inserting another.
			db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE ($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
							"$COL_CACHE_ID TEXT NOT NULL, $COL_VALUE TEXT," +
							"$COL_LAST_UPDATE INTEGER);")
		}

		override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			// no upgrade available
		}
	}

	/**
	 * The application context.
	 */
	private val appContext = context.applicationContext

	/**
	 * The database to use.
	 */
	private val database = CacheDbHelper(appContext).writableDatabase


	/**
	 * Reads matching rows into entries, ordered by descending _id unless orderBy is given. Any
	 * exception is logged, and the rows read before it are returned, so a failed query looks like
	 * an empty or partial result.
	 */
	private fun queryEntries(selection: String?, selectionArgs: Array<String>?,
							 orderBy: String? = null, limit: String? = null): ArrayList<CacheEntry> {
		val result = ArrayList<CacheEntry>()

		try {
			database.query(CacheDbHelper.TABLE, arrayOf(
					CacheDbHelper.COL_ID,
					CacheDbHelper.COL_CACHE_ID,
					CacheDbHelper.COL_VALUE,
					CacheDbHelper.COL_LAST_UPDATE
			), selection, selectionArgs, null, null, orderBy
					?: (CacheDbHelper.COL_ID + " DESC"), limit).use { c ->
				if (c == null) return result

				while (c.moveToNext()) {
					val ce = CacheEntry()
					ce.id = c.getLong(c.getColumnIndex(CacheDbHelper.COL_ID))
					ce.cacheId = c.getString(c.getColumnIndex(CacheDbHelper.COL_CACHE_ID))
					ce.value = c.getString(c.getColumnIndex(CacheDbHelper.COL_VALUE))
					ce.lastUpdate = c.getLong(c.getColumnIndex(CacheDbHelper.COL_LAST_UPDATE))
					result.add(ce)
				}
			}
		} catch (e: Exception) {
			Logger.logError(e)
		}

		return result
	}

	fun getCachedValue(uniqueCacheId: String): String? {
		// With the default descending-id order, firstOrNull yields the most recently inserted row
		// for this key, or null when there is none or the query failed.
		return queryEntries("${CacheDbHelper.COL_CACHE_ID}=?", arrayOf(uniqueCacheId)).firstOrNull()?.value
	}

	fun storeValue(uniqueCacheId: String, value: String) {
		val v = ContentValues()
		v.put(CacheDbHelper.COL_VALUE, value)
		v.put(CacheDbHelper.COL_LAST_UPDATE, System.currentTimeMillis())

		val list = queryEntries("${CacheDbHelper.COL_CACHE_ID}=?", arrayOf(uniqueCacheId))
		if (!list.isEmpty()) {
			// Updates every row with this key, changing value and timestamp together.
			database.update(CacheDbHelper.TABLE, v, "${CacheDbHelper.COL_CACHE_ID}=?", arrayOf(uniqueCacheId))
		} else {
			// The key is added only on insert, because on update it already matches the where
			// clause.
			v.put(CacheDbHelper.COL_CACHE_ID, uniqueCacheId)
			database.insert(CacheDbHelper.TABLE, CacheDbHelper.COL_ID, v)
		}
	}

	companion object : GeocoderProvider<CachedResourceStore>(
			{ ctx: Context -> CachedResourceStore(ctx) })
}
