package model

/**
 * An entry of a list of the app's items (folders, shapes, tracks, menu entries): its row id, its
 * name and whether it is a folder.
 */
open class ListItem(val id: Long, val name: String?, val isFolder: Boolean = false)
