/*
 * Both network calls pass their URL through connectUrl, so setting the `mapapp.server` property
 * sends every request to that server instead. fetchText reads the whole response body as text, and
 * downloadFile streams the body into a file. Neither call throws: each logs the failure, after
 * which fetchText returns a FetchResult that holds the exception and downloadFile returns null.
 * appendParamDelimiter and containsParam are string helpers for building query strings and need no
 * connection.
 */
package R

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class Downloader {

    /**
     * Singleton
     */
    companion object UTIL {

        /**
         * Appends nothing if the text already ends in "?" or "&". Otherwise it appends "?" when
         * neither character appears yet and "&" when one does, so a base with no query gets "?"
         * and a base with "a=1" after its "?" gets "&".
         */
        fun appendParamDelimiter(sb: StringBuilder) {
            val s = sb.toString()
            if (!s.endsWith("?") && !s.endsWith("&")) {
                if (!s.contains("?") && !s.contains("&"))
                    sb.append("?")
                else
                    sb.append("&")
            }
        }

        /**
         * The test is on the lowercased text right after a "?" or "&". Passing the name with its
         * "=" therefore ties the match to that exact parameter.
         */
        fun containsParam(url: String, param: String): Boolean {
            val u = url.lowercase(Locale.ROOT)
            val p =
                param.lowercase(Locale.ROOT)
            return (u.contains("&$p")
                    || u.contains("?$p"))
        }

        /**
         * The URL a request for [url] connects to. With the system property `mapapp.server` set
         * (e.g. `http://127.0.0.1:8080`), every outside request goes to that server instead, as
         * `<server>/<host><path>?<query>`.
         */
        fun connectUrl(url: String): URL {
            val server = System.getProperty("mapapp.server") ?: return URL(url)
            val u = URL(url)
            // URL.file is the path plus the query. The original scheme and port are dropped and
            // only the host is kept, as the first path segment on the chosen server.
            return URL(server.trimEnd('/') + "/" + u.host + u.file)
        }
    }

    /**
     * HTTP GET
     * @param query URL string
     * @param atimeout connect timeout in ms
     * @param rtimeout read timeout in ms
     * @return Result from query
     */

    fun fetchText(
        query: String,
        atimeout: Int = 5000,
        rtimeout: Int = 5000,
        enc: String = "utf8",
    ): FetchResult {
        // URL parsing, connecting, reading and an unknown charset name in enc all throw inside
        // this block, so every one of them ends in the catch.
        try {
            val con =
                connectUrl(query)
                    .openConnection() as HttpURLConnection
            con.connectTimeout = atimeout
            con.readTimeout = rtimeout
            val reader =
                BufferedReader(
                    InputStreamReader(
                        con.inputStream, enc
                    )
                )
            // For an error status, HttpURLConnection's inputStream throws IOException, so only
            // successful responses reach here. `use` closes the reader and with it the connection
            // stream.
            return reader.use {
                FetchResult(
                    it.readText()
                )
            }
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            // Only the exception is kept, and text stays null.
            return FetchResult(e)
        }
    }

    /**
     * HTTP GET-Download
     * @param urlString URL string
     * @param outFile File to download to
     * @return HttpURLConnection instance created for connect
     */
    fun downloadFile(
        urlString: String,
        outFile: File,
    ): HttpURLConnection? {
        try {
            // No timeouts are set here, so the HttpURLConnection defaults apply.
            val url = connectUrl(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection
            // The file is created or truncated before anything is read. A failure after this point
            // leaves an empty or partial file behind.
            val fileOutputStream =
                FileOutputStream(outFile)
            fileOutputStream.use { fos ->
                urlConnection.inputStream
                    .use { inputStream ->
                        val isb =
                            BufferedInputStream(
                                inputStream
                            )
                        isb.copyTo(fos)
                    }
            }
            // The body has already been read. The caller can still query this connection's status
            // and headers.
            return urlConnection
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
        }
        return null
    }

    /**
     * Exactly one of text and exception is non-null, depending on which constructor built it.
     */
    class FetchResult {
        private var statusCode = -1
        val text: String?
        val exception: Exception?

        constructor(result: String) {
            this.text = result
            this.exception = null
        }

        constructor(exception: Exception) {
            this.text = null
            this.exception = exception
        }
    }

}
