/*
 * Keeps a numeric validation state that validate updates and getErrorMessage turns into a
 * localised message: 0 none, 1 invalid, 2 rejected, 3 required. Unknown codes give null, like 0.
 */
package R

import android.content.Context
import res.ExportStrings

abstract class ValidationState {


    private var state = 0

    fun getErrorMessage(ctx: Context): String? {
        when (state) {
            0 -> { return null }
            1 -> { return ctx.getString(ExportStrings.value_invalid) }
            2 -> { return ctx.getString(ExportStrings.value_rejected) }
            3 -> { return ctx.getString(ExportStrings.value_required) }
            else -> { return null }
        }
    }

    /**
     * Lets subclasses set codes 1 or 2, which the base validate never sets and which its next
     * successful call resets to 0.
     */
    protected fun setState(state: Int) {
        this.state = state
    }


    // Empty values (null or blank text) set state 3, anything else resets it to 0
    open fun validate(value: Any?): Boolean {
        when (value) {
            null -> {
                state = 3
                return false
            }

            is String -> {
                if (value.isBlank()) {
                    state = 3
                    return false
                }
            }
        }

        state = 0
        return true
    }

    companion object

}
