/*
 * Collects text in a buffer; a heading gets one '#' per level, and each appended line ends with a
 * newline.
 */
package R

class ReportBuilder {
    private val text = StringBuilder()

    fun appendParagraph(para: String) {
        text.append(para).append("\n")
    }

    fun appendHeading(title: String, level: Int = 1) {
        text.append("#".repeat(level)).append(" ").append(title).append("\n")
    }

    override fun toString(): String {
        return text.toString()
    }
}
