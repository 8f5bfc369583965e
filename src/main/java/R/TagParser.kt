package R

/**
 * Reads map feature tags given as "key=value" lines.
 */
class TagParser {
    /** Lines without "=" are skipped; a later key replaces an earlier one. */
    fun parse(raw: String): HashMap<String, String> {
        val tags = HashMap<String, String>()
        for (line in raw.lines()) {
            val i = line.indexOf('=')
            if (i > 0) tags[line.substring(0, i).trim()] = line.substring(i + 1).trim()
        }
        return tags
    }

    companion object {
        val parser = TagParser()
    }
}
