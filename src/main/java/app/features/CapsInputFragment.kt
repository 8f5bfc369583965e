/*
 * A wizard page that loads a capabilities document from the URL typed into etCaps and hands the
 * result to the activity-wide WmsViewModel. validate runs the load on the IO dispatcher, then,
 * back on the main thread, sets tvError and reports success or failure through the callback. The
 * isActive flag links the page to WizardFragment: a successful load clears it, any edit sets it
 * again. WizardFragment reads it through isCompleted to decide whether to show the progress view,
 * and reads it on a forward swipe to decide whether to validate again. onCreateView must run
 * before validate, because it assigns the lateinit views.
 */
package app.features

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.ViewIds
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import R.AppLog
import wms.CapabilitiesLoader

/**
 * [WizardPageFragment] asking for the URL of a capabilities document.
 */
internal class CapsInputFragment : WizardPageFragment() {

    /**
     * Assigned in onCreateView; validate reads it, so calling validate before the view exists
     * throws.
     */
    lateinit var etCaps: TextInputEditText
    private lateinit var tvError: TextView

    /**
     * Scoped to the activity, so later wizard pages read the same URL and capabilities.
     */
    private val viewModel: WmsViewModel by activityViewModels()

    override val titleRes: Int = StringIds.capsPageTitle

    override val hintRes: Int = StringIds.capsPageHint

    // the progress view is only needed while the URL still has to be loaded
    override val isCompleted: Boolean
        get() = isActive

    override fun validate(cb: (ProcessResult) -> Unit) {
        // Trimmed so that surrounding spaces are neither sent nor stored.
        val url = etCaps.text.toString().trim()

        // Only the load runs on IO; the tvError updates and the callback run on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val caps = withContext(Dispatchers.IO) { CapabilitiesLoader().load(url) }

                // A null result counts as failure, so the wizard stays on this page.
                if (caps == null) {
                    tvError.text = "CapsInfo is null"
                    cb(ProcessResult(false))
                } else {
                    tvError.text = ""
                    viewModel.setCapsUrl(url)
                    viewModel.setCapsInfo(caps)

                    // With isActive cleared, a forward swipe no longer validates again until the
                    // text is edited.
                    isActive = false
                    hideKeyboard(etCaps)

                    cb(ProcessResult(true))

                }
            } catch (e: Exception) {
                // Any exception from the load ends here, and the callback still reports failure so
                // that the wizard re-enables its proceed button.
                AppLog.logError(e)
                tvError.text = buildErrorText(e)
                cb(ProcessResult(false))
            }
        }
    }

    private fun buildErrorText(e: Exception): String {
        // Prefers the localized message; a message "timeout" gives the error string followed by ":
        // timeout", and if both messages are null only the error string is shown.
        val msg = if (e.localizedMessage != null) e.localizedMessage else e.message
        val sb = StringBuilder(getString(StringRes.error))
        if (msg != null) sb.append(": $msg")

        return sb.toString()
    }

    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(AppResourceIds.wizardPageCaps, container, false)
        etCaps = rootView.findViewById<TextInputEditText>(ViewIds.etCaps)
        tvError = rootView.findViewById<TextView>(ViewIds.tvError)

        // A missing activity or preference key gives null and leaves the field empty; a blank
        // stored value is ignored too.
        val prefUrl = activity?.getPreferences(Context.MODE_PRIVATE)?.getString("lastSucCapsUrl", null)
        if (prefUrl != null && prefUrl.isNotBlank()) etCaps.setText("$prefUrl".trim())

        etCaps.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                //some editing was done, so we need to do the "validate" action again
                isActive = true
            }
        })

        return rootView
    }
}
