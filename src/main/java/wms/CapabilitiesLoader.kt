package wms

import R.Downloader
import android.util.Xml
import geo.BoundingBox
import geo.BoundingBox2
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Reads the capabilities of a WMS (1.1.1 or 1.3.0) into [ServiceCapabilities].
 */
class CapabilitiesLoader {

    /** Asks the service at [url] for its capabilities ([WmsUrls.buildCapabilitiesUrl]); throws on failure. */
    fun load(url: String): ServiceCapabilities {
        val capsUrl = WmsUrls.buildCapabilitiesUrl(url, null)
        return Downloader.connectUrl(capsUrl).openStream().use { parse(it, capsUrl) }
    }

    fun parse(input: InputStream, capsUrl: String): ServiceCapabilities {
        val caps = ServiceCapabilities()
        caps.capsUrl = capsUrl
        val p = Xml.newPullParser()
        p.setInput(input, null)
        val path = ArrayList<String>()
        val layers = ArrayList<ServiceCapabilities.Capability.Layer>()
        var text = StringBuilder()
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = p.name.substringAfter(':')
                    text = StringBuilder()
                    val parent = path.lastOrNull()
                    when {
                        path.isEmpty() -> caps.wmsVersion = p.getAttributeValue(null, "version")
                        name == "Layer" -> {
                            val layer = ServiceCapabilities.Capability.Layer()
                            layers.lastOrNull()?.let { up ->
                                up.childLayers.add(layer)
                                layer.crs.addAll(up.crs)
                                layer.bbox = up.bbox
                                layer.projBounds = up.projBounds
                            } ?: run { caps.capability.rootLayer = layer }
                            layers.add(layer)
                        }
                        name == "LatLonBoundingBox" -> layers.last().bbox = BoundingBox(
                            attr(p, "maxy"), attr(p, "maxx"), attr(p, "miny"), attr(p, "minx"))
                        name == "EX_GeographicBoundingBox" -> layers.last().bbox = BoundingBox()
                        name == "BoundingBox" && parent == "Layer" -> {
                            val crs = p.getAttributeValue(null, "CRS") ?: p.getAttributeValue(null, "SRS") ?: ""
                            layers.last().projBounds = BoundingBox2(attr(p, "minx"), attr(p, "miny"), attr(p, "maxx"), attr(p, "maxy"),
                                WmsUrls.parseCrsCode(crs))
                        }
                        name == "OnlineResource" && path.takeLast(4).firstOrNull() == "GetMap" && caps.mapUrl == null ->
                            caps.mapUrl = p.getAttributeValue(null, "xlink:href") ?: p.getAttributeValue(null, "href")
                    }
                    path.add(name)
                }
                XmlPullParser.TEXT -> text.append(p.text)
                XmlPullParser.END_TAG -> {
                    path.removeAt(path.size - 1)
                    endTag(caps, p.name.substringAfter(':'), path.lastOrNull(), text.toString().trim(), layers)
                    if (p.name.substringAfter(':') == "Layer") layers.removeAt(layers.size - 1)
                    text = StringBuilder()
                }
            }
            event = p.next()
        }
        return caps
    }

    private fun endTag(caps: ServiceCapabilities, name: String, parent: String?, value: String,
                       layers: List<ServiceCapabilities.Capability.Layer>) {
        val si = caps.serviceInfo
        val layer = layers.lastOrNull()
        when (parent) {
            "Service" -> when (name) {
                "Name" -> si.name = value
                "Title" -> si.title = value
                "Abstract" -> si.abstractText = value
                "Fees" -> si.fees = value
                "AccessConstraints" -> si.constraints = value
            }
            "ContactPersonPrimary", "ContactInformation" -> if (value.isNotEmpty())
                si.contact = listOfNotNull(si.contact, value).joinToString("\n")
            "GetMap" -> if (name == "Format") caps.capability.formats.add(value)
            "Layer" -> when (name) {
                "Name" -> layer?.name = value
                "Title" -> layer?.title = value
                "Abstract" -> layer?.abstractText = value
                "SRS", "CRS" -> value.split(' ').filter { it.isNotBlank() && it !in layer!!.crs }.forEach { layer!!.crs.add(it) }
            }
            "EX_GeographicBoundingBox" -> layer?.bbox?.let { b ->
                val v = value.toDouble()
                when (name) {
                    "westBoundLongitude" -> b.west = v
                    "eastBoundLongitude" -> b.east = v
                    "southBoundLatitude" -> b.south = v
                    "northBoundLatitude" -> b.north = v
                }
            }
        }
    }

    private fun attr(p: XmlPullParser, name: String) = p.getAttributeValue(null, name).toDouble()
}
