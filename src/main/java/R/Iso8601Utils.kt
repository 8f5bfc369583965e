package R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Helper class for handling ISO-8601 timestamps.
 */
abstract class Iso8601Utils {

    companion object {
        /**
         * Date Format, scheme for RFC 3339, ISO 8601, in UTC
         */
        private val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * Pattern for removing optional fraction in ISO 8601
         */
        private val fractionPattern: Pattern = Pattern.compile("\\.[0-9]+[zZ]{1}")

        /**
         * Generate an ISO-8601 timestamp in the UTC timezone.
         * @param dateTime The timestamp to format.
         * @return The formatted timestamp
         * (RFC 3339, ISO 8601)
         * (ex. 2019-09-25T18:30:45Z, UTC)
         */
        fun format(dateTime: Long): String {
            return synchronized(formatter) { formatter.format(Date(dateTime)) }
        }

        /**
         * Parse a timestamp string in the ISO-8601 format in the UTC timezone.
         * @param iso8601 The timestamp to parse.
         * @return The parsed [Date]
         * (RFC 3339, ISO 8601)
         * (ex. 2019-09-25T18:30:45Z, UTC)
         * @throws ParseException
         */
        @Throws(ParseException::class)
        fun parseTimestamp(iso8601: String): Date {
            var newIso8601: String = iso8601

            // remove optional fractions
            if (iso8601.indexOf('.') != -1) {
                val matcher: Matcher = fractionPattern.matcher(iso8601)
                if (matcher.find()) {
                    val s: String? = iso8601.substring(0, matcher.start())
                    // end − 1 keeps the trailing Z. For example, "2019-09-25T18:30:45.123Z"
                    // becomes "2019-09-25T18:30:45" + "Z".
                    val e: String? = iso8601.substring(matcher.end() - 1)
                    newIso8601 = s + e
                }
            }

            // A fraction followed by anything other than Z is not stripped, and it throws
            // ParseException if the string cannot be parsed from its start.
            return synchronized(formatter) { formatter.parse(newIso8601) }
        }
    }
}
