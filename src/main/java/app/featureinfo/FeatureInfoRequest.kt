/*
 * Subclasses turn a point into a query URL and parse the reply; getRequestUrl splits a GeoPoint2
 * into longitude and latitude for buildUrl.
 */
package app.featureinfo

import android.content.Context
import geo.GeoPoint2

abstract class FeatureInfoRequest {

    abstract fun buildUrl(lon: Double, lat: Double, zoom: Int, size: Int): String

    abstract fun parseResult(ctx: Context, result: String): FeatureInfoResult

    fun getRequestUrl(gp: GeoPoint2, zoom: Int = 12, size: Int = 256): String {
        return buildUrl(gp.longitude, gp.latitude, zoom, size)
    }
}
