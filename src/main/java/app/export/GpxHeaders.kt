/*
 * Builds the opening text of a GPX document: the XML declaration, an opened gpx root with version,
 * namespace, creator and schema attributes, and the document name. Both builders leave gpx open,
 * so the caller must write the body and the closing gpx tag. GPX 1.0 puts name directly under gpx,
 * while 1.1 wraps it in metadata together with a link.
 */
package app.export

import R.XmlWriter

class GpxHeaders(creator: String?) {

    /**
     * A null creator falls back to a fixed default name, so the creator attribute is always
     * filled.
     */
    private val creator = creator ?: "ACME"

    fun buildGpx10(name: String): String {

        // Names pair with values by index, so reordering one array without the other mismatches
        // the attributes.
        val names = "version,xmlns,creator,xmlns:xsi,xsi:schemaLocation".split(",").toTypedArray()
        val values = arrayOf(
            "1.0",
            "http://www.topografix.com/GPX/1/0",
            creator,
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd"
        )
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                XmlWriter.openTagWithAttributes("gpx", names, values) +
                XmlWriter.element("name", XmlWriter.escape(name))
    }

    fun buildGpx11(name: String): String {

        val names = "version,xmlns,creator,xmlns:xsi,xsi:schemaLocation".split(",").toTypedArray()
        val values = arrayOf(
            "1.1",
            "http://www.topografix.com/GPX/1/1",
            creator,
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
        )

        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                XmlWriter.openTagWithAttributes("gpx", names, values) +
                XmlWriter.openTagLine("metadata") +
                XmlWriter.element("name", XmlWriter.escape(name)) +
                XmlWriter.openTagWithAttribute("link", "href", "http://www.acme.example") +
                XmlWriter.element("text", "ACME") +
                XmlWriter.closeTag("link") +
                XmlWriter.closeTag("metadata")
    }

    companion object
}
