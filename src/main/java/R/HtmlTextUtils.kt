package R

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

object HtmlTextUtils {

    private fun toHtml2(s: Spanned): String {
        return Html.toHtml(s, Html.FROM_HTML_MODE_COMPACT)
    }
    fun fromHtml2(s: String): CharSequence {
        return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT)
    }

     /**
      * Arguments are HTML-escaped before substitution so their text shows literally, while the
      * resource's own styling survives as HTML through String.format.
      */
     fun formatResource(context: Context, resId: Int, vararg args: String): CharSequence {
        val preText = mutableListOf<String>()
        args.forEach {
            preText.add(TextUtils.htmlEncode(it))
        }
        val html = toHtml2(SpannedString(context.getText(resId)))
        return fromHtml2(String.format(html, *preText.toTypedArray()))
    }

    /**
     * Null or blank text hides the view; otherwise the view is made visible again in case an
     * earlier call hid it.
     */
    fun setTextOrHide(tv: TextView, text: String?, asHtml: Boolean = false) {
        if (text.isNullOrBlank()) {
            tv.setVisibility(View.GONE)
            return
        } else {
            if (!asHtml) {
                tv.text = text
            } else {
                tv.text = fromHtml2(text)
            }
        }
        tv.setVisibility(View.VISIBLE)
    }

    fun setTextOrDefault(tv: TextView, text: String?, nullValue: String, asHtml: Boolean = false) {
        if (text.isNullOrBlank()) {
            tv.text = nullValue
        } else {
            tv.text = if (!asHtml) text else fromHtml2(text)
        }
    }
}
