/*
 * Shows a wizard page with the map service's details taken from the shared view model's
 * capabilities, and blocks the wizard when none of the service's projections is supported.
 * onCreateView binds the text views. onEnter fills them and may set the unsupported flag, which
 * isUserInputEnabled, titleRes and validate all read. Because the views are lateinit, onEnter must
 * run only after onCreateView. A successful validate stores the loaded capabilities URL in the
 * activity's preferences.
 */
package app.features

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ViewIds
import res.DimenRes
import res.StringRes
import serviceinfo.ServiceInfoIds
import R.HtmlTextUtils

class ServiceInfoFragment : WizardPageFragment() {

    private val viewModel: WmsViewModel by activityViewModels()

    /**
     * Only onEnter sets this, and nothing here clears it, so once a service is found unsupported
     * the page stays locked.
     */
    private var unsupported = false

    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContact: TextView
    private lateinit var tvNoSupportedProjection: TextView

    private var textSize: Float = 12f

    private var scale = 1f


    override val isUserInputEnabled: Boolean
        get() = !unsupported

    /**
     * When the page is unsupported, the button title becomes the platform cancel string instead of
     * next.
     */
    override val titleRes: Int get() {
        return if (unsupported) android.R.string.cancel else StringRes.next
    }

    override fun validate(cb: (ProcessResult) -> Unit) {
        // An unsupported page reports failure and stores nothing, so a rejected URL never becomes
        // the remembered one.
        if (unsupported) {
            cb(ProcessResult(false, false, true))
        } else {
            // remember the capabilities URL that was loaded successfully
            activity?.let {
                val prefs = it.getPreferences(Context.MODE_PRIVATE)
                // The safe calls mean nothing is saved while the fragment is detached; apply
                // writes the value in the background.
                prefs?.edit()?.putString("lastSucCapsUrl", viewModel.getCapsUrl())?.apply()
            }
            cb(ProcessResult(true))
        }
    }

    override fun onEnter() {
        // If there are no capabilities, this skips everything and the views keep the text from the
        // layout.
        viewModel.getCapabilities()?.also { capabilities ->
            if (!viewModel.hasSupportedProjection()) {
                tvNoSupportedProjection.visibility = View.VISIBLE
                unsupported = true
                (parentFragment as WizardFragment<*>).updatePageUi(this)
            }

            // Each missing service field gets this fallback text.
            val defText = getString(StringRes.not_available)
            capabilities.getServiceInfo()?.also { si ->
                HtmlTextUtils.apply {
                    setTextOrDefault(tvServiceName, si.getName(), defText)
                    setTextOrDefault(tvServiceTitle, si.getTitle(), defText)
                    setTextOrDefault(tvServiceAbstract, si.getAbstract(), defText)
                    setTextOrDefault(tvServiceConstraints, si.getConstraints(), defText)
                    setTextOrDefault(tvServiceFees, si.getFees(), defText)
                    setTextOrDefault(tvServiceContact, si.getContact(), defText)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here, because the fragment host adds it
        // itself.
        val view = inflater.inflate(AppResourceIds.service_info, container, false)

        tvServiceName = view.findViewById(ServiceInfoIds.tv_service_name)
        tvServiceTitle = view.findViewById(ServiceInfoIds.tv_service_title)
        tvServiceAbstract = view.findViewById(ServiceInfoIds.tv_service_abstract)
        tvServiceConstraints = view.findViewById(ServiceInfoIds.tv_service_constraints)
        tvServiceFees = view.findViewById(ServiceInfoIds.tv_service_fees)
        tvServiceContact = view.findViewById(ServiceInfoIds.tv_service_contact)

        tvNoSupportedProjection = view.findViewById(ViewIds.tv_no_supported_projection)

        // getDimension returns the size already converted to pixels.
        textSize = resources.getDimension(DimenRes.text_size)

        return view
    }


}
