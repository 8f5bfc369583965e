/*
 * Writes a FeatureCollection as a KML file. export builds an in-memory DOM with a kml root and a
 * Document element, then adds one Placemark per LineString, Polygon or Point through the append
 * helpers. Features of any other class are skipped. Each Placemark carries the feature's name and
 * a coordinates text built by formatCoordinates. A Transformer then serializes the tree to the
 * file in UTF-8.
 */
package app.detail

import R.GeoUtils
import geo.GeoPoint2
import android.content.Context
import feature.FeatureCollection
import feature.LineString
import feature.Point
import feature.Polygon
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Writes a [FeatureCollection] to KML.
 */
class KmlWriter : Exporter {

    private fun appendLineString(doc: Document, kml: Element, lineString: LineString) {
        val placemark = doc.createElement("Placemark")
        kml.appendChild(placemark)

        val name = doc.createElement("name")
        placemark.appendChild(name)
        name.appendChild(doc.createTextNode(lineString.name()))

        val lString = doc.createElement("LineString")
        placemark.appendChild(lString)

        val coordinates = doc.createElement("coordinates")
        lString.appendChild(coordinates)

        coordinates.appendChild(doc.createTextNode(formatCoordinates(lineString.points())))
    }

    private fun appendPoint(doc: Document, kml: Element, point: Point) {
        val placemark = doc.createElement("Placemark")
        kml.appendChild(placemark)

        val name = doc.createElement("name")
        placemark.appendChild(name)
        name.appendChild(doc.createTextNode(point.name()))

        val pointElem = doc.createElement("Point")
        placemark.appendChild(pointElem)

        val coordinates = doc.createElement("coordinates")
        pointElem.appendChild(coordinates)

        // The single position is wrapped in a list so it goes through the same formatter as lines
        // and polygons.
        coordinates.appendChild(doc.createTextNode(formatCoordinates(listOf(point.point()))))
    }

    private fun appendPolygon(doc: Document, kml: Element, polygon: Polygon) {
        val placemark = doc.createElement("Placemark")
        kml.appendChild(placemark)

        val name = doc.createElement("name")
        placemark.appendChild(name)
        name.appendChild(doc.createTextNode(polygon.name()))

        val polyElem = doc.createElement("Polygon")
        placemark.appendChild(polyElem)

        // The KML tessellate flag is set to 1, which lets the polygon's edges follow the terrain.
        val tessellate = doc.createElement("tessellate")
        polyElem.appendChild(tessellate)
        tessellate.appendChild(doc.createTextNode("1"))

        // Only an outer boundary is written: the whole points() list becomes one LinearRing, and
        // no innerBoundaryIs element is produced.
        val outerBnd = doc.createElement("outerBoundaryIs")
        polyElem.appendChild(outerBnd)

        val linearRing = doc.createElement("LinearRing")
        outerBnd.appendChild(linearRing)

        val coordinates = doc.createElement("coordinates")
        linearRing.appendChild(coordinates)

        coordinates.appendChild(doc.createTextNode(formatCoordinates(polygon.points())))
    }

    /**
     * Produces KML tuples in longitude,latitude,altitude order, each followed by a space.
     * Longitude and latitude use precise formatting and altitude coarse formatting. An empty list
     * gives an empty string.
     */
    private fun formatCoordinates(points: List<GeoPoint2>): String {
        val sb = StringBuilder()
        for (p in points) {
            sb.append(GeoUtils.formatPrecise(p.longitude)).append(',')
            sb.append(GeoUtils.formatPrecise(p.latitude)).append(',')
            sb.append(GeoUtils.formatCoarse(p.altitude)).append(' ')
        }
        return sb.toString()
    }

    override fun export(ctx: Context, outFile: File, item: FeatureCollection): File {
        val db = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val doc = db.newDocument()

        val kml = doc.createElement("kml")
        // The namespace is set as a plain attribute on the root, so the file declares the KML 2.2
        // namespace.
        kml.setAttribute("xmlns", "http://www.opengis.net/kml/2.2")
        doc.appendChild(kml)

        val kmlDoc = doc.createElement("Document")
        kml.appendChild(kmlDoc)

        // The when has no else branch, so unmatched feature types produce no output.
        item.features().forEach { f ->
            when (f) {
                is LineString -> appendLineString(doc, kmlDoc, f)
                is Polygon -> appendPolygon(doc, kmlDoc, f)
                is Point -> appendPoint(doc, kmlDoc, f)
            }
        }

        val ds = DOMSource(doc)
        val sr = StreamResult(outFile)

        val tf = TransformerFactory.newInstance().newTransformer()
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        // The transform writes straight to outFile, and transformer errors propagate to the
        // caller.
        tf.transform(ds, sr)

        return outFile
    }
}
