/*
 * Holds a parsed feature-info reply as a list of named groups, each holding entries with an
 * optional description, position and tags. It also keeps a validity flag, which setError clears
 * while storing a message. toString renders rawInfo, then each group indented two spaces with its
 * entries indented four.
 */
package app.featureinfo

import geo.GeoPoint2

class FeatureInfoResult(val rawInfo: String) {

    private var errorMessage: String? = null

    var isValid: Boolean = true
        private set

    val entries = ArrayList<FeatureGroup>()

    /**
     * Any call marks the result invalid, even when the message is null.
     */
    fun setError(msg: String?) {
        this.errorMessage = msg
        this.isValid = false
    }

    fun setValid(valid: Boolean) {
        this.isValid = valid
    }

    override fun toString(): String {
        return StringBuilder(rawInfo).apply {
            append("\n")
            for (fg in entries) {
                append(fg.toString())
            }
        }.toString()
    }

    open class FeatureEntry(val name: String, val description: String? = null) {

        var position: GeoPoint2? = null
        var tags: HashMap<String, String>? = null

        override fun toString(): String {
            return StringBuilder(name).apply {
                append("\n")
                if(description != null) append("    $description")
            }.toString()
        }
    }

    /**
     * A group's own description is always null, since only the name is passed up.
     */
    class FeatureGroup(name: String) : FeatureEntry(name) {

        val elements = ArrayList<FeatureEntry>()

        override fun toString(): String {
            return StringBuilder("  $name").apply {
                append("\n")
                for(fe in elements) {
                    append("    $fe")
                }
            }.toString()
        }
    }
}
