package R

import android.content.Context
import java.text.DateFormat
import java.util.Date

/**
 * Date and time texts in the user's formats.
 */
class DateUtils(ctx: Context?) {
    private val dateFormat: DateFormat =
        ctx?.let { android.text.format.DateFormat.getDateFormat(it) } ?: DateFormat.getDateInstance()
    private val timeFormat: DateFormat =
        ctx?.let { android.text.format.DateFormat.getTimeFormat(it) } ?: DateFormat.getTimeInstance()

    fun formatDate(time: Long): String = dateFormat.format(Date(time))

    fun formatTime(time: Long): String = timeFormat.format(Date(time))

    companion object {
        fun formatDateTime(time: Long): String =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(time))
    }
}
