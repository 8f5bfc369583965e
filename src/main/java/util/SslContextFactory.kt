package util

import javax.net.ssl.SSLContext

/**
 * Builds the SSL context of the tile connections: the platform's TLS context.
 */
object SslContextFactory {
    fun create(): SSLContext = SSLContext.getInstance("TLS").apply { init(null, null, null) }
}
