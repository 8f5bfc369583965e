package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The cities database: table cities(label, lat, lon), filled on creation from the asset
 * cities.csv (label;lat;lon per line).
 */
class CitiesDbProvider private constructor(private val ctx: Context) :
    SQLiteOpenHelper(ctx, "cities.db", null, 1) {

    val database: SQLiteDatabase
        get() = readableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cities (_id INTEGER PRIMARY KEY, label TEXT NOT NULL, lat REAL, lon REAL)")
        ctx.assets.open("cities.csv").bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() }.forEach { line ->
                val p = line.split(';')
                db.insert("cities", null, ContentValues().apply {
                    put("label", p[0])
                    put("lat", p[1].toDouble())
                    put("lon", p[2].toDouble())
                })
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object : GeocoderProvider<CitiesDbProvider>(::CitiesDbProvider) {
        fun getInstance(ctx: Context): CitiesDbProvider = get(ctx)
    }
}
