package com.miberen.mapapp

/**
 * Collects the problems met while a layer is set up ([TiledMapLayer.init]): the first one
 * reported is kept.
 */
class ErrorReport {
    private var title: String? = null
    private var message: String? = null

    fun report(title: String, message: String?) {
        if (this.message != null) return
        this.title = title
        this.message = message ?: title
    }

    fun hasError(): Boolean = message != null

    fun getTitle(): String? = title

    fun getMessage(): String? = message
}
