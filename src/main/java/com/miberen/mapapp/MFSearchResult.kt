/*
 * Holds one search result with a name, URL, size and bounding coordinates, built from JSON by
 * fromJson.
 */
package com.miberen.mapapp

import org.json.JSONException
import org.json.JSONObject
import R.AppLog

/**
 * Data bean
 *
 */
data class MFSearchResult(
    val name: String
    , val url: String
    , val size: Long
    , val minLat: Double
    , val minLon: Double
    , val maxLat: Double
    , val maxLon: Double
) {
    companion object {
        fun fromJson(json: JSONObject): MFSearchResult? {
            // Any missing or unconvertible key makes a getter throw JSONException, which is logged
            // and turned into a null result rather than a partial object.
            try {
                return MFSearchResult(
                    json.getString("name")
                    , json.getString("url")
                    , json.getLong("size")
                    , json.getDouble("minLat")
                    , json.getDouble("minLon")
                    , json.getDouble("maxLat")
                    , json.getDouble("maxLon")
                )
            } catch (e: JSONException) {
                AppLog.logError(e)
            }
            return null
        }
    }
}
