package app.features

import androidx.fragment.app.Fragment
import res.StringRes

/**
 * Base class for pages shown in a [WizardFragment] via a [WizardPagesAdapter].
 *
 */
open class WizardPageFragment : Fragment() {

    /**
     * Describes the outcome of the [WizardPageFragment.validate]-call.
     *
     * @property success `true` if the validation was successful
     * @property retry only used after a successful validation: `true` moves on to the next page, `false` stays on this page
     * @property finished the whole process finished; close the original activity
     *
     */
    class ProcessResult(
            private val success: Boolean,
            private val retry: Boolean = true,
            private val finished: Boolean = false,
    ) {
        fun isSuccess(): Boolean {
            return success
        }

        /**
         * Only consulted after a successful validation.
         */
        fun shouldRetry(): Boolean {
            return retry
        }

        fun isFinished(): Boolean {
            return finished
        }
    }


    private var weight = 1.0f

    /**
     * Copied to the pager when the page is selected; false disables swiping while it is shown.
     */
    open val isUserInputEnabled: Boolean = true

    /**
     * True means a forward swipe off this page validates it first; this class never resets it.
     */
    open var isActive: Boolean = true

    // when true, the progress view is shown while the page validates
    open val isCompleted: Boolean = false

    // -1: no hint for this page
    open val hintRes: Int = -1

    /**
     * Called when the [WizardFragment] moves on to this page after the previous page was validated successfully.
     */
    open fun onEnter() {}

    /**
     * String resource shown on the proceed button while this page is displayed.
     */
    open val titleRes: Int = StringRes.next

    /**
     * Should get implemented with real validation logic; by default the page reports success.
     * @param cb the function callback
     */
    open fun validate(cb: (ProcessResult) -> Unit) {
        // By default the page reports success, so the wizard moves on to the next page.
        cb(ProcessResult(true))
    }
}
