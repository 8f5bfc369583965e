package R

import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.util.WeakHashMap

/**
 * Checks required input fields and shows the error on the field.
 */
object TextValidator {
    private val watched = WeakHashMap<TextView, Boolean>()

    /**
     * True, with [message] as the field's error, when the text is blank. With [realTimeValidation]
     * the error then follows each edit of the field.
     */
    fun checkEmpty(field: TextView, message: String, realTimeValidation: Boolean = false): Boolean {
        val empty = field.text.isNullOrBlank()
        field.error = if (empty) message else null
        if (realTimeValidation && watched.put(field, true) == null) {
            field.doAfterTextChanged { field.error = if (it.isNullOrBlank()) message else null }
        }
        return empty
    }
}
