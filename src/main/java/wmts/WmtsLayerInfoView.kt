/*
 * Renders a list item with a WMTS layer's title and abstract, plus a button that opens
 * LayerInfoDialog for the same capabilities URL and layer id. createView binds the views and
 * starts loadInfo. fetchInfo parses the capabilities off the main thread and stores the found
 * layer's title and abstract in CachedResourceStore under cacheKey. It reads that entry back when
 * there is no internet permission or parsing fails. An attach-state listener cancels the load when
 * the current view is detached and restarts it when that view is reattached after a cancel.
 */
package wmts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.CachedResourceStore
import com.miberen.mapapp.MapLayerList
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import R.AppLog
import R.HtmlTextUtils
import R.Md5Hasher
import R.PermissionUtils
import R.optStringOrNull

/**
 * Shows the title+(optional)abstract of a WMTS layer and a button to open the [LayerInfoDialog]
 *
 */
class WmtsLayerInfoView(
    private val capsUrl: String,
    private val layerId: String
) : MapLayerList.ListItem() {

    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var btDetails: Button

    /**
     * Per-layer key in the cached resource store: the MD5 hex of capsUrl, then "#", then the layer
     * id, so two layers of one service get separate entries.
     */
    private val cacheKey = "${Md5Hasher.md5Hex(capsUrl)}#$layerId"

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The running load; loadInfo cancels it before starting another, and the attach listener
     * cancels or restarts it.
     */
    private var loadJob: Job? = null

    /**
     * The latest view from createView; the listener checks it so an older, replaced view neither
     * cancels nor restarts the load.
     */
    private var itemView: View? = null

    override fun createView(ctx: Context, inflater: LayoutInflater, group: ViewGroup?): View {

        val view = inflater.inflate(R.layout.g_list_item_wmts_layer_info, group, false)
        itemView = view

        tvTitle = view.findViewById(R.id.tv_title)
        tvAbstract = view.findViewById(R.id.tv_abstract)
        btDetails = view.findViewById(R.id.bt_details)
        btDetails.visibility = View.VISIBLE
        btDetails.setOnClickListener { onDetailsClicked(ctx, it) }

        loadInfo(ctx)

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Reloads only when the job was cancelled, e.g. by an earlier detach; a job that
                // completed normally is not rerun.
                if (itemView === v && loadJob?.isCancelled == true) loadInfo(ctx)
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (itemView === v) loadJob?.cancel()
            }
        })

        return view
    }

    private fun loadInfo(context: Context) {
        loadJob?.cancel()
        loadJob = scope.launch {
            val info = fetchInfo(context)
            withContext(Dispatchers.Main) {
                info?.let {
                    HtmlTextUtils.setTextOrHide(tvTitle, info.title)
                    // The abstract is treated as HTML only when it contains "<": "Roads
                    // <b>main</b>" is parsed, while "Main roads" is set as plain text. A null info
                    // leaves both views unchanged.
                    HtmlTextUtils.setTextOrHide(tvAbstract, info.abstract, info.abstract?.contains("<") == true)
                }
            }
        }
    }

    /**
     * Reads the layer info from the capabilities; falls back to the cached info
     * without permission or on errors.
     */
    private suspend fun fetchInfo(context: Context): WMTSLayerInfo? {
        // Without the permission no download is tried, and the last cached info, if any, is
        // returned.
        if (PermissionUtils.hasInternetPermission(context).not()) {
            return readCachedInfo(context)
        }

        // Parse errors fall back to the cache, while a null result from parse returns null without
        // consulting it.
        val caps = try {
            withContext(Dispatchers.IO) {
                WmtsCapabilitiesParser().parse(capsUrl)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            return readCachedInfo(context)
        } ?: return null

        return try {
            // A layer missing from the capabilities also returns null and leaves the cache
            // unchanged.
            val capLayer = caps.findLayer(layerId) ?: return null

            // Only a freshly parsed result is cached, so the cache holds the last successful load
            // for this key.
            WMTSLayerInfo(capLayer.title, capLayer.abstract).also {
                cacheInfo(context, it)
            }

        } catch (e: Exception) {
            AppLog.logError(e)
            readCachedInfo(context)
        }
    }

    private fun readCachedInfo(context: Context): WMTSLayerInfo? {
        // Null when nothing has been stored under cacheKey yet.
        val cached = CachedResourceStore.get(context).getCachedValue(cacheKey) ?: return null
        return WMTSLayerInfo.fromJson(cached)
    }

    private fun onDetailsClicked(context: Context, view: View) {
        // The dialog downloads the capabilities itself, so it opens only with internet permission;
        // otherwise a toast explains why.
        if (PermissionUtils.hasInternetPermission(context)) {
            activity()?.let {
                val f = LayerInfoDialog()
                // These keys match those LayerInfoDialog.onCreateView reads. hideServiceGroup is
                // not set, so the service group shows while the names are hidden.
                val data = Bundle().apply {
                    putString("capsUrl", capsUrl)
                    putSerializable("layerId", layerId)
                    putBoolean("hideNames", true)
                }
                f.arguments = data
                f.show(it.supportFragmentManager, "dialog")
            }

        } else {
            Toast.makeText(context, R.string.requires_internet_permission, Toast.LENGTH_SHORT).show()
        }
    }

    private fun cacheInfo(context: Context, info: WMTSLayerInfo) {
        CachedResourceStore.get(context).storeValue(cacheKey, info.toJson())
    }

    /**
     * fromCache marks values that fromJson read back; toJson does not store it.
     */
    private data class WMTSLayerInfo(
        val title: String?,
        val abstract: String?,
        val fromCache: Boolean = false
    ) {
        fun toJson(): String {
            return JSONObject().apply {
                put("title", title)
                put("abstract", abstract)
            }.toString()
        }

        companion object {
            /**
             * Values read back are marked fromCache; a value toJson left out (null) reads as null.
             */
            fun fromJson(cachedString: String): WMTSLayerInfo {
                val jsObj = JSONObject(cachedString)
                return WMTSLayerInfo(
                    jsObj.optStringOrNull("title"),
                    jsObj.optStringOrNull("abstract"),
                    true
                )
            }
        }
    }
}
