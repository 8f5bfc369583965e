package R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.regex.Pattern

/**
 * Helper class for writing XML.
 */
object XmlWriter {
    /**
     * Just a tag with one attribute
     */
    fun openTagWithAttribute(
        nn: String,
        attrName: String,
        attrVal: String
    ): String {
        // attrVal is inserted exactly as given, and escape() leaves '"' alone, so callers pass a
        // value without a double quote.
        return "<$nn $attrName=\"$attrVal\">\n"
    }

    /**
     * Just a tag without attributes
     */
    fun openTagLine(
        nn: String
    ): String {
        return "<$nn>\n"
    }

    /**
     * Tag-builder function.
     */
    private fun buildTag(
        name: String,
        attrNames: Array<String>,
        attrValues: Array<String>,
        selfClosing: Boolean
    ): String {
        // A length mismatch throws IllegalArgumentException rather than dropping or misaligning
        // pairs. Two empty arrays give "<name>\n", or "<name />\n" when self-closing.
        if (attrNames.size != attrValues.size) {
            throw IllegalArgumentException("attribute names and values must have the same length.")
        }

        val sb = StringBuilder()
        sb.append("<").append(name)

        for (i in attrNames.indices) {
            sb.append(" ").append(attrNames[i]).append("=\"").append(attrValues[i]).append("\"")
        }

        if (selfClosing) {
            sb.append(" /")
        }
        return sb.append(">\n").toString()
    }

    /**
     * Closing tag
     */
    fun closeTag(nn: String): String {
        return "</$nn>\n"
    }

    /**
     * @return the escaped <code>value</code>.
     * Currently it replaces the following chars: '&'->'&amp;', '<'->'&lt;', '>'->'&gt;'
     */
    fun escape(value: String?): String {
        if (value == null)
            // Null gives "" rather than the text "null".
            return ""

        var s = value
        // '&' must be replaced first, or the '&' of a later "&lt;" would become "&amp;lt;".
        // Example: "a<b&c" gives "a&lt;b&amp;c". Quotes are kept, so the result suits element
        // content.
        if (s.indexOf('&') != -1)
            s = s.replace("&", "&amp;")
        if (s.indexOf('<') != -1)
            s = s.replace("<", "&lt;")
        if (s.indexOf('>') != -1)
            s = s.replace(">", "&gt;")

        return s
    }

    /**
     * Tries to detect the encoding of the passed input.<br>
     * Format is something like:
     * <code>
     * &lt;?xml version="1.0" encoding="UTF-8" standalone="yes"?&gt;
     * <code/>
     */
    fun detectEncoding(inStream: InputStream): String {
        // Captures a double-quoted run of letters, digits, spaces and hyphens, e.g. UTF-8 from
        // encoding="UTF-8".
        val pattern = Pattern.compile("\"([A-Za-z0-9 -]+)\"")
        val reader = BufferedReader(InputStreamReader(inStream))

        // use closes the reader, and with it inStream, on every return. A stream without a
        // matching declaration is read to the end and gives "utf-8".
        reader.use { r ->
            for (line in r.lineSequence()) {
                if (line.indexOf("<?xml") != -1) {
                    val idx = line.indexOf("encoding=")
                    if (idx != -1) {
                        val matcher = pattern.matcher(line)
                        // Searching from "encoding=" skips earlier quoted values such as version.
                        if (matcher.find(idx))
                            return matcher.group(1)
                    }
                }
            }
        }
        return "utf-8"
    }

    /**
     * Wrapper that returns the result of detectEncoding(inStream: InputStream)
     * See description for detectEncoding.
     */
    @Throws(IOException::class)
    fun detectEncodingFromUrl(url: URL): String {
        // detectEncoding closes this stream.
        val input = url.openStream()
        return detectEncoding(input)
    }

    /**
     * open a simple tag.
     */
    fun openTag(nn: String): String {
        // No trailing newline, unlike openTagLine, so content can follow on the same line.
        return "<$nn>"
    }

    /**
     * Create a self-closing tag.<br>
     * F.ex.:
     * <pre>
     * &lt;tagName attr1="value1" /><br></br>
     * or<br></br>
     * &lt;tagName /><br></br>
     </pre> * if either attrName or attrVal are empty.
     *
     * @param nn Tag name
     * @param attrName Array of attribute names
     * @param attrVal Array of attribute values; must have the same lenght as attrName
     * @return the resulting tag as a String
     */
    fun selfClosingTag(
        nn: String,
        attrName: Array<String>,
        attrVal: Array<String>
    ): String {
        return buildTag(nn, attrName, attrVal, true)
    }

    /**
     * Create an opening tag.<br>
     * F.ex.:
     * <code>
     * &lt;tagName attr1="value1"&gt;
    </code> *
     *
     * @param nn Tag name
     * @param attrName Array of attribute names
     * @param attrVal Array of attribute values; must have the same lenght as attrName
     * @return the resulting tag as a String
     */
    fun openTagWithAttributes(
        nn: String,
        attrName: Array<String>,
        attrVal: Array<String>
    ): String {
        return buildTag(nn, attrName, attrVal, false)
    }

    /**
     * Writes a value element with the passed string `value` as the
     * content statement.<br></br>
     * If the value param is null or its trimmed length is 0, an
     * empty string is returned.
     *
     * @param nn Name of the element
     * @param value the element's content statement.
     */
    fun element(nn: String, value: String?): String {
        if (value != null) {
            // The value is trimmed and not escaped. A whitespace-only value gives "", so no empty
            // element is written.
            val v = value.trim()
            if (v.isNotEmpty()) {
                return "<$nn>$v</$nn>\n"
            }
        }

        return ""
    }

    fun floatElement(nn: String, value: Float): String {
        // Float.toString is never blank, so this always writes an element, e.g. 1.5f gives "1.5"
        // and 1e10f gives "1.0E10".
        return element(nn, value.toString())
    }
}
