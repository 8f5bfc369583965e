package com.miberen.mapapp

import android.util.Base64

/**
 * Reads the service keys the app keeps encoded. This build holds no keys: [decode] always fails,
 * and the layers go on without a key. [encodeWebSafe] writes the URL-safe Base64 of share links.
 */
object Base64Encoder {

    fun encodeWebSafe(bytes: ByteArray, padded: Boolean): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or if (padded) 0 else Base64.NO_PADDING)

    class Base64Exception(msg: String) : Exception(msg)

    fun decode(encoded: String, key: String): String? = throw Base64Exception("no service keys in this build")
}
