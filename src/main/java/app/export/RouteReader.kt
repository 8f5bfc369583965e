package app.export

import android.content.Context
import android.net.Uri
import com.miberen.mapapp.RouteFormats.RouteFormat
import R.Iso8601Utils
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.util.Date
import javax.xml.parsers.SAXParserFactory

/**
 * Base of the file readers of an import: [read] parses the file at a URI and hands its tracks and
 * waypoints to a [TrackSink].
 */
abstract class RouteReader {

    @Throws(IOException::class, SAXException::class)
    fun read(ctx: Context, sink: TrackSink, uri: Uri, listener: ImportListener?) {
        val input = ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { read(it, sink) }
    }

    @Throws(IOException::class, SAXException::class)
    abstract fun read(input: InputStream, sink: TrackSink)

    /**
     * SAX handler of the XML formats: [start] and [end] get element names without a namespace
     * prefix, [end] with the element's trimmed text.
     */
    abstract class XmlHandler : DefaultHandler() {
        private val text = StringBuilder()

        abstract fun start(name: String, attrs: Attributes)

        abstract fun end(name: String, text: String)

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            text.setLength(0)
            start(qName.substringAfterLast(':'), attributes)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            end(qName.substringAfterLast(':'), text.toString().trim())
        }

        @Throws(SAXException::class)
        fun number(s: String?): Double = s?.trim()?.toDoubleOrNull() ?: throw SAXException("Not a number: $s")

        /** An ISO-8601 time; null when there is none or it can't be read. */
        fun time(s: String): Date? = try {
            Iso8601Utils.parseTimestamp(s)
        } catch (e: ParseException) {
            null
        }
    }

    companion object {
        fun parse(input: InputStream, handler: XmlHandler) {
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler)
        }

        /** The reader of [format]; null for a format without one. */
        fun forFormat(format: RouteFormat): RouteReader? = when (format) {
            RouteFormat.GPX -> GpxReader(true)
            RouteFormat.KML -> KmlReader()
            RouteFormat.KMZ -> KmzReader()
            RouteFormat.TCX -> TcxReader()
            else -> null
        }
    }
}
