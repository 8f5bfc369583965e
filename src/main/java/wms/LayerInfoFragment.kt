package wms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import R.ErrorMessages
import R.HtmlTextUtils

/**
 * Shows what the capabilities at "capsUrl" tell about the WMS and its layer "layerId" (the
 * service part hidden with "hideServiceGroup"), in the layout of the WMTS layer information.
 */
class LayerInfoFragment : DialogFragment() {

    private var loadJob: Job? = null

    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wmts_dlg_layer_info, container, false)
        val args = requireArguments()
        listOf(R.id.group_service_operation, R.id.group_layer_platform).forEach { view.findViewById<View>(it).visibility = View.GONE }
        if (args.getBoolean("hideServiceGroup")) view.findViewById<View>(R.id.group_service).visibility = View.GONE
        val text = { id: Int, s: String? -> HtmlTextUtils.setTextOrDefault(view.findViewById(id), s, getString(R.string.not_available_short)) }
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val caps = withContext(Dispatchers.IO) { CapabilitiesLoader().load(args.getString("capsUrl")!!) }
                caps.serviceInfo.let {
                    text(R.id.tv_service_name, it.name)
                    text(R.id.tv_service_title, it.title)
                    text(R.id.tv_service_abstract, it.abstract)
                    text(R.id.tv_service_access_constraints, it.constraints)
                    text(R.id.tv_service_fees, it.fees)
                    text(R.id.tv_service_contact_mail, it.contact)
                }
                val layer = caps.capability.layers.firstOrNull { it.name == args.getString("layerId") }
                text(R.id.tv_layer_title, layer?.title)
                text(R.id.tv_layer_abstract, layer?.abstract)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                view.findViewById<TextView>(R.id.tv_error).apply {
                    this.text = ErrorMessages.getMessage(e, context)
                    visibility = View.VISIBLE
                }
            }
            view.findViewById<ViewSwitcher>(R.id.vs_content).displayedChild = 1
        }
        return view
    }
}
