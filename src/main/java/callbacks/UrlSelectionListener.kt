package callbacks

/**
 * A screen that takes a service URL the user picked (e.g. a recently used one).
 */
interface UrlSelectionListener {
    fun onUrlSelected(url: String)
}
