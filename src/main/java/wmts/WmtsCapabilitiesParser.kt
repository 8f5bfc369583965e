package wmts

import R.Downloader
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.InputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads a WMTS 1.0.0 capabilities document. How a tile matrix gives its zoom level is set by
 * [options]: [ParserOptions.Source.FromMatrixID] takes the number that ends the matrix
 * identifier ("EPSG:3857:5" and "5" are level 5).
 */
class WmtsCapabilitiesParser(private val options: ParserOptions = ParserOptions(ParserOptions.Source.FromMatrixID)) {

    class ParserOptions(val source: Source) {
        enum class Source { FromMatrixID }
    }

    /**
     * Downloads and parses the document at [url]; throws on a download or parse error, null when
     * the document is no WMTS capabilities document.
     */
    fun parse(url: String): WmtsCapabilities? = Downloader.connectUrl(url).openStream().use { parse(it) }

    fun parse(input: InputStream): WmtsCapabilities? {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // External entities and DTDs of a downloaded document are read as empty, never fetched.
        val root = factory.newDocumentBuilder().apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
            .parse(input).documentElement
        if (root.localName != "Capabilities") return null
        val ident = root.child("ServiceIdentification")
        val service = WmtsCapabilities.Service(
            ident?.text("Title"), ident?.text("Abstract"), ident?.text("AccessConstraints"), ident?.text("Fees")
        )
        val provider = root.child("ServiceProvider")
        val contact = provider?.child("ServiceContact")
        val contactLines = listOfNotNull(
            provider?.text("ProviderName"), contact?.text("IndividualName"), contact?.text("PositionName"),
            contact?.child("ContactInfo")?.child("Address")?.text("ElectronicMailAddress")
        )
        val getTile = root.child("OperationsMetadata")?.children("Operation")?.firstOrNull { it.getAttribute("name") == "GetTile" }
            ?.child("DCP")?.child("HTTP")?.child("Get")?.getAttributeNS(XLINK, "href")
        val contents = root.child("Contents")
        val layers = contents?.children("Layer")?.map { l ->
            val style = l.children("Style").let { s -> s.firstOrNull { it.getAttribute("isDefault") == "true" } ?: s.firstOrNull() }
            WmtsCapabilities.Layer(
                l.text("Identifier") ?: "", l.text("Title"), l.text("Abstract"), style?.text("Identifier") ?: "default",
                l.text("Format") ?: "image/png", l.children("TileMatrixSetLink").mapNotNull { it.text("TileMatrixSet") },
                l.children("ResourceURL").firstOrNull { it.getAttribute("resourceType") == "tile" }?.getAttribute("template")
            )
        }.orEmpty()
        val sets = contents?.children("TileMatrixSet")?.map { s ->
            val matrices = s.children("TileMatrix").mapNotNull { m -> m.text("Identifier")?.let { id -> zoomOf(id)?.let { it to id } } }
            WmtsCapabilities.TileMatrixSet(s.text("Identifier") ?: "", matrices.toMap())
        }.orEmpty()
        return WmtsCapabilities(service, WmtsCapabilities.Contact(contactLines), layers, sets, getTile)
    }

    private fun zoomOf(matrixId: String): Int? = when (options.source) {
        ParserOptions.Source.FromMatrixID -> Regex("(\\d+)$").find(matrixId)?.value?.toInt()
    }

    private fun Element.children(name: String): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.localName == name }
    }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    private fun Element.text(name: String): String? = child(name)?.textContent?.trim()?.ifEmpty { null }

    companion object {
        private const val XLINK = "http://www.w3.org/1999/xlink"
    }
}
