/*
 * Outcome of checking a URL: either a response with code, message and success flag, or an
 * exception.
 */
package app.features

class UrlCheckResult {
    /**
     * With no URL, the message is wrapped in an IllegalStateException; success stays false in both
     * exception constructors.
     */
    constructor(errMsg: String) {
        checkedUrl = null
        exception = IllegalStateException(errMsg)
    }

    constructor(checkedUrl: String, responseMsg: String, responseCode: Int, isSuccess: Boolean) {
        this.checkedUrl = checkedUrl
        this.responseMsg = responseMsg
        this.responseCode = responseCode
        success = isSuccess
    }

    constructor(checkedUrl: String, e: Exception) {
        this.checkedUrl = checkedUrl
        exception = e
    }

    val checkedUrl: String?
    var responseMsg: String? = null
    var responseCode = 0
    var exception: Exception? = null
    var success = false
}
