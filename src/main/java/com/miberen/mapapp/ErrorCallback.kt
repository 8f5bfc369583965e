package com.miberen.mapapp

/**
 * Told when a request to a server fails.
 */
interface ErrorCallback {
    fun onError(errorCode: ErrorCode, message: String?)

    enum class ErrorCode { NO_NETWORK, SERVER_ERROR }
}
