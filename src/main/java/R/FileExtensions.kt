package R

/**
 * Texts about the file types a picker accepts.
 */
object FileExtensions {
    fun join(parts: Array<String>, separator: String): String = parts.joinToString(separator)

    /** The hint listing the accepted extensions, e.g. "*.gpx, *.kml". */
    fun hintText(extensions: Array<String>): String = join(extensions.map { "*." + it.trimStart('.') }.toTypedArray(), ", ")
}
