package model

/**
 * An entry of a list of the app's items (folders, shapes, tracks, menu entries): its row id, its
 * name and whether it is a folder. Lists attach computed values to it as extras (e.g. "dist", the
 * distance from the device).
 */
open class ListItem(val id: Long, open val name: String?, open val isFolder: Boolean = false) {

    /** When it was made or last changed (ms); 0 when the item has no time. */
    open val time: Long get() = 0L

    private var extras: HashMap<String, Any?>? = null

    fun putExtra(key: String, value: Any?) {
        (extras ?: HashMap<String, Any?>().also { extras = it })[key] = value
    }

    fun hasExtra(key: String): Boolean = extras?.containsKey(key) == true

    fun getExtra(key: String): Any? = extras?.get(key)

    companion object {
        /** The ids of [items], in their order. */
        @JvmStatic
        fun toIdArray(items: List<ListItem>): LongArray = LongArray(items.size) { items[it].id }
    }
}
