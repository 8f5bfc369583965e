package com.miberen.mapapp

/**
 * Reads the service keys the app keeps encoded. This build holds no keys: [decode] always fails,
 * and the layers go on without a key.
 */
object Base64Encoder {

    class Base64Exception(msg: String) : Exception(msg)

    fun decode(encoded: String, key: String): String? = throw Base64Exception("no service keys in this build")
}
