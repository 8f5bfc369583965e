/*
 * Sets a TextView's text and shows it, or hides it with GONE when the value is null, empty or
 * whitespace only, leaving the old text in place.
 */
package R

import android.view.View
import android.widget.TextView

fun TextView.setTextOrHide(text: CharSequence?) {
    if (text == null || text.isBlank()) {
        this.visibility = View.GONE
    } else {
        this.text = text
        this.visibility = View.VISIBLE
    }
}

fun TextView.setStringOrHide(value: String?) {
    if (value == null || value.isBlank()) {
        this.visibility = View.GONE
    } else {
        this.text = value
        this.visibility = View.VISIBLE
    }
}
