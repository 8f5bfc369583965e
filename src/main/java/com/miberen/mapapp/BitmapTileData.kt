package com.miberen.mapapp

import android.graphics.Bitmap

/**
 * A tile's bitmap as the memory cache holds it, or the error tile put in its place when the tile
 * could not be retrieved (RetryPolicy.NoRetry): an error tile has no bitmap and is not requested
 * again while it is cached.
 */
class BitmapTileData private constructor(val bitmap: Bitmap?, val errorType: ErrorType?) {

    constructor(bitmap: Bitmap) : this(bitmap, null)

    constructor(errorType: ErrorType) : this(null, errorType)

    /** HTTP response code of a failed retrieval. */
    var responseCode = 0
        private set

    fun setResponseCode(code: Int) {
        responseCode = code
    }

    fun recycle() {
        bitmap?.recycle()
    }

    enum class ErrorType { Error_Retrieve }
}
