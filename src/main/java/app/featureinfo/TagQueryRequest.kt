/*
 * Queries a tag service for features near a point and turns its JSON reply into a
 * FeatureInfoResult. buildUrl puts the formatted latitude and longitude, the default-locale
 * language and the type into the query string. parseResult expects a results array of groups, each
 * with a name and an elements array. Every result is labelled with source; an empty results array
 * or any parse exception yields an error result instead of throwing.
 */
package app.featureinfo

import android.content.Context
import geo.GeoPoint
import R.ErrorMessages
import R.GeoUtils
import R.TagParser
import R.getJSONObjectOrNull as optJsonObjectOrNull
import R.optStringOrNull
import java.util.Locale
import org.json.JSONObject
import res.StringRes

class TagQueryRequest(private val source: String, private val type: String) : FeatureInfoRequest() {

    override fun buildUrl(lon: Double, lat: Double, zoom: Int, size: Int): String {
        val geoUtils = GeoUtils.GeoHelper
        // Language code of the default locale, such as "de"; zoom and size are not sent.
        val lang = Locale.getDefault().language
        return "https://tags.example/ops/queryTags?lat=${geoUtils.formatPrecise(lat)}&lon=${geoUtils.formatPrecise(lon)}&lang=$lang&type=$type"
    }

    override fun parseResult(ctx: Context, result: String): FeatureInfoResult {
        try {
            val ja = JSONObject(result).getJSONArray("results");
            // An empty array gives an invalid result carrying the no-results string rather than an
            // empty valid one.
            if(ja.length() == 0) {
                return FeatureInfoResult(source).apply {
                    setError(ctx.getString(StringRes.noResults))
                }
            }

            val groupCount = ja.length()
            return FeatureInfoResult(source).apply {
                for (groupIdx in 0 until groupCount) {
                    val groupJ = ja.getJSONObject(groupIdx)
                    val feGroup = FeatureInfoResult.FeatureGroup(groupJ.getString("name"))
                    val elements = groupJ.getJSONArray("elements")
                    val entryCnt = elements.length()
                    for (eIdx in 0 until entryCnt) {
                        val e = elements.getJSONObject(eIdx)
                        val name = e.getString("name")
                        val desc = e.optStringOrNull("description")
                        val fe = FeatureInfoResult.FeatureEntry(name, desc)
                        // Missing optional keys leave tags or position null; a missing name or
                        // elements key, or a centerCoord without lat or lon, throws and lands in
                        // the catch.
                        e.optStringOrNull("rawTags")?.let { rawTags ->
                            fe.tags = TagParser.parser.parse(rawTags)
                        }
                        e.optJsonObjectOrNull("centerCoord")?.let {
                            fe.position = GeoPoint(it.getDouble("lat"), it.getDouble("lon"))
                        }
                        feGroup.elements.add(fe)
                    }
                    this.entries.add(feGroup)

                }
            }

        } catch (e: Exception) {
            return FeatureInfoResult(source).apply {
                setError(ErrorMessages.getMessage(e))
                setValid(false)
            }
        }
    }

    companion object
}
