/*
 * Shows a dialog with service and layer details read from a WMTS capabilities document.
 * onCreateView binds the views and hides sections according to its arguments. When a capsUrl
 * argument is present, it starts loadServiceInfo, which parses on the IO dispatcher and fills the
 * views back on the main thread. The viewSwitcher moves to its second child once loading ends,
 * with either content or an error. Loads run in a main-thread scope whose children onDestroyView
 * cancels, so a pending load stops when the views are destroyed.
 */
package wmts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.view.TitledGroupView
import com.miberen.mapapp.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import R.ActivityChecks
import R.ErrorMessages
import R.HtmlTextUtils

/**
 * Shows the WMTS layer related info.
 *
 */
class LayerInfoDialog : DialogFragment() {
    /**
     * Switched to its child at index 1 when a load finishes, on success and on error alike; until
     * then the initially displayed child stays visible.
     */
    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var groupService: TitledGroupView
    private lateinit var containerServiceName: View
    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceAccessConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContactMail: TextView

    private lateinit var groupLayer: TitledGroupView
    private lateinit var containerLayerName: View
    private lateinit var tvLayerSubtitle: TextView
    private lateinit var tvLayerTitle: TextView
    private lateinit var tvLayerAbstract: TextView
    private lateinit var tvError: TextView

    /**
     * Read from the hideNames argument; when true, both name containers are hidden.
     */
    private var hideNames = false

    private var layerId: String? = null
    /**
     * Read before the load is started; when true, the service group is hidden and loadServiceInfo
     * skips filling it.
     */
    private var hideServiceGroup: Boolean = false

    companion object;

    /**
     * This main-dispatcher scope outlives view recreation: onDestroyView cancels only its
     * children, so a later onCreateView can launch a new load.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Loads the capabilities from [url] and fills in the service and layer info.
     */
    private fun loadServiceInfo(url: String) {
        scope.launch {
            // A download or parse error is shown in the dialog instead of its content.
            val capsInfo = try {
                withContext(Dispatchers.IO) { WmtsCapabilitiesParser().parse(url) }
            } catch (e: Exception) {
                // Cancellation from onDestroyView must propagate instead of being shown as a
                // download error.
                if (e is CancellationException) throw e
                // The message needs a Context, so it is set only while attached; the visibility
                // changes below run regardless.
                context?.let { tvError.text = ErrorMessages.getMessage(e, it) }
                tvError.visibility = View.VISIBLE
                groupService.visibility = View.GONE
                groupLayer.visibility = View.GONE
                null
            }
            // Also skipped when capsInfo is null after an error, so the error layout stays as the
            // catch block set it.
            if (ActivityChecks.isUsable(activity)
                && context != null
                && capsInfo != null
            ) {

                if (!hideServiceGroup) {
                    with(capsInfo) {
                        setText(tvServiceTitle, service.title)
                        setText(tvServiceAbstract, service.abstract, true)
                        setText(tvServiceAccessConstraints, service.accessConstraints, true)
                        setText(tvServiceFees, service.fees, true)
                        // Contact text is rendered as HTML, so its newlines become <br /> to keep
                        // the line breaks, e.g. "A\nB" becomes "A<br />B".
                        setText(tvServiceContactMail, contact.toString().replace("\n", "<br />"), true)
                    }
                }

                // Without a layerId argument there is no layer to look up, so the layer group is
                // hidden.
                val layer = findLayer(capsInfo, layerId)
                if (layer != null) {
                    setText(tvLayerTitle, layer.title)
                    setText(tvLayerAbstract, layer.abstract, true)
                } else{
                    groupLayer.visibility = View.GONE
                }
            }

            // Reached on every outcome that is not a cancellation, including errors and an
            // unusable activity.
            viewSwitcher.displayedChild = 1
        }
    }

    /**
     * Returns null for a null id without consulting the capabilities.
     */
    private fun findLayer(capsInfo: WmtsCapabilities, layerId: String?): WmtsCapabilities.Layer? {
        return when {
            layerId != null -> capsInfo.findLayer(layerId)

            else -> null
        }
    }

    /**
     * Passes the short not-available string as the default text; fromHtml tells setTextOrDefault
     * to treat txt as HTML.
     */
    private fun setText(tv: TextView, txt: String?, fromHtml: Boolean = false) {
        HtmlTextUtils.setTextOrDefault(tv, txt, getString(R.string.not_available_short), fromHtml)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wmts_dlg_layer_info, container, false)

        viewSwitcher = view.findViewById(R.id.vs_content)
        groupService = view.findViewById(R.id.group_service)
        containerServiceName = view.findViewById(R.id.container_service_name)
        tvServiceName = view.findViewById(R.id.tv_service_name)
        tvServiceTitle = view.findViewById(R.id.tv_service_title)
        tvServiceAbstract = view.findViewById(R.id.tv_service_abstract)
        tvServiceAccessConstraints = view.findViewById(R.id.tv_service_access_constraints)
        tvServiceFees = view.findViewById(R.id.tv_service_fees)
        tvServiceContactMail = view.findViewById(R.id.tv_service_contact_mail)

        groupLayer = view.findViewById(R.id.group_layer)
        containerLayerName = view.findViewById(R.id.container_layer_name)
        tvLayerSubtitle = view.findViewById(R.id.tv_layer_subtitle)
        tvLayerTitle = view.findViewById(R.id.tv_layer_title)
        tvLayerAbstract = view.findViewById(R.id.tv_layer_abstract)
        tvError = view.findViewById(R.id.tv_error)

        // these groups are never filled here
        view.findViewById<View>(R.id.group_service_operation).visibility = View.GONE
        view.findViewById<View>(R.id.group_layer_platform).visibility = View.GONE


        // These keys must match the ones callers such as WmtsLayerInfoView.onDetailsClicked set;
        // with no arguments, nothing is hidden and no load starts.
        arguments?.let {args ->
            hideServiceGroup = args.getBoolean("hideServiceGroup", false)
            if (hideServiceGroup) {
                groupService.visibility = View.GONE
            }
            hideNames = args.getBoolean("hideNames", false)
            if (hideNames) {
                containerServiceName.visibility = View.GONE
                containerLayerName.visibility = View.GONE
            }
            // Stored before loadServiceInfo is called, because the launched coroutine reads it
            // only after parsing.
            layerId = args.getString("layerId")

            args.getString("capsUrl")?.let {
                loadServiceInfo(it)
            }
        }

        return view
    }

    override fun onDestroyView() {
        // Stops any running load while keeping the scope usable for a recreated view.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }
}
