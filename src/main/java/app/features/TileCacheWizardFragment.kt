/*
 * Checks a custom tile source by downloading one tile on an IO thread, then either shows an error
 * dialog or shows a non-interactive map preview and sets the zoom-range seekbar to the layer's
 * zoom levels. onCreateView must run first, because it binds the lateinit views and sets
 * mapFragment, which every later method uses. The activity-scoped view model holds the shared
 * state: cachingAllowed and readOnly decide the title, completion and validation result, and the
 * chosen zoom range is written back to it. validate and onTileCacheSelected both start the tile
 * check, while the IME Go action only asks the parent wizard to refresh.
 */
package app.features

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import databinding.TileCacheWizardBinding
import R.AppLog
import R.FragmentLauncher
import R.TextValidator
import dialogs.MessageDialogFragment
import java.net.HttpURLConnection
import R.Downloader
import kotlin.math.max

/**
 * Wizard page that checks the tile url of a custom tile cache, shows a map preview and lets the user choose the zoom range.
 */
class TileCacheWizardFragment : MapPreviewFragment(), SegmentsSeekbar.SeekbarChangeListener {

    /**
     * Becomes true only after a tile check succeeds, and isUserInputEnabled reports it.
     */
    private var ready = false
    /**
     * Replaced in onCreateView and cancelled in onDestroyView, so each view lifetime gets its own
     * scope.
     */
    private var tileCheckScope = CoroutineScope(Dispatchers.Main)
    private lateinit var baseUrlEditText: EditText

    private lateinit var zoomContainerView: View
    private lateinit var zoomSeekbar: SegmentsSeekbar
    private lateinit var zoomIndicatorView: SegmentsSeekbarTouchIndicatorView

    private lateinit var mapViewRoot: View

    private val viewModel: LayerSettingsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A cancelled scope can't launch new coroutines, so a recreated view needs a fresh one.
        tileCheckScope = CoroutineScope(Dispatchers.Main)
        val binding = TileCacheWizardBinding.inflate(inflater, container, false)
        val root = binding.root
        binding.viewModel = viewModel

        baseUrlEditText = root.findViewById(ViewIds.etBaseUrl)
        baseUrlEditText.setOnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }

        zoomContainerView = root.findViewById(ViewIds.zoomContainer)
        zoomIndicatorView = root.findViewById(ViewIds.sbZoomLevelTouchIndicator)

        zoomSeekbar = root.findViewById(ViewIds.sbZoomLevel)
        zoomSeekbar.indicatorView = zoomIndicatorView
        zoomSeekbar.setSeekbarChangeListener(this)

        mapViewRoot = root.findViewById(ViewIds.mapViewRoot)
        // The cast throws if the child fragment is missing or has another type.
        val mapPreviewFragment = childFragmentManager.findFragmentById(ViewIds.mapPreviewFragment) as TileMapPreviewFragment
        mapFragment = mapPreviewFragment
        // The map only previews the tile layer, so the user can't pan or zoom it.
        mapFragment.setInteractive(false)
        return root
    }

    override fun onDestroyView() {
        // Cancelling before super stops a running tile check from touching views that are being
        // destroyed.
        tileCheckScope.cancel()
        super.onDestroyView()
    }

    private fun handleEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Go action is consumed; returning false leaves every other action to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            (parentFragment as WizardFragment<*>).refresh()
            return true
        }
        return false
    }

    override val titleRes: Int get() {
        return if (!viewModel.readOnly && viewModel.cachingAllowed) StringRes.pageTitleReady else ResourceIds.pageTitle
    }

    override val isUserInputEnabled: Boolean get() {
        return ready
    }

    override val isCompleted: Boolean get() {
        // Counts as completed as long as cachingAllowed is false, and a successful tile check sets
        // it to true.
        return !viewModel.cachingAllowed
    }

    override fun onSeekbarReleased() {}

    override fun onHighChanged(valueHigh: Int) {
        // Seekbar moves are ignored until a successful check has set cachingAllowed.
        if (!viewModel.cachingAllowed) return
        viewModel.maxZoom = valueHigh
        mapFragment.getMapView().isValidZoomLevel(valueHigh)
    }

    override fun onLowChanged(valueLow: Int) {
        if (!viewModel.cachingAllowed) return
        viewModel.minZoom = valueLow
        mapFragment.getMapView().isValidZoomLevel(valueLow)
    }

    private fun isBaseUrlValid(): Boolean {
        // The result of TextValidator.checkEmpty is negated, so the url counts as valid when that
        // call returns false.
        return !TextValidator.checkEmpty(baseUrlEditText, getString(ResourceIds.inputRequired), true)
    }

    /**
     * With a valid url and caching not yet allowed, the tile check runs and reports later; in
     * every other case the name is fixed from the url and the validity result is reported at once.
     */
    override fun validate(cb: (WizardPageFragment.ProcessResult) -> Unit) {
        val result = isBaseUrlValid()
        if (result && !viewModel.cachingAllowed) {
            loadTileCacheInfo { b -> notifyValidation(cb, b) }
            return
        }
        viewModel.fixNameFromBaseUrl()
        cb.invoke(WizardPageFragment.ProcessResult(result))
    }

    /**
     * Applies the suggestion at [selectedIndex] to the zoom range and loads the preview.
     */
    fun onTileCacheSelected(selectedIndex: Int) {
        // Does nothing when there are no suggestions; an out-of-range index throws.
        viewModel.suggestions?.let {
            val item = it[selectedIndex]
            viewModel.applySuggestion(item)
            // Bounds and values are both set to the suggestion's range, so the whole range starts
            // out selected.
            zoomSeekbar.minValue = item.minZoom
            zoomSeekbar.valueLow = item.minZoom

            zoomSeekbar.maxValue = item.maxZoom
            zoomSeekbar.valueHigh = item.maxZoom

            zoomSeekbar.postInvalidate()
            zoomIndicatorView.hintText = null
            zoomContainerView.visibility = View.VISIBLE
            // The check's outcome is shown only through dialogs or the preview, because no
            // callback is passed.
            loadTileCacheInfo(null)
        }
    }

    private fun notifyValidation(callback: (WizardPageFragment.ProcessResult) -> Unit, readyForForward: Boolean) {
        // Reports !readOnly at callback time: after success or an exception dialog readOnly is
        // false, giving true; after a status or image error dialog it stays true, giving false.
        callback.invoke(WizardPageFragment.ProcessResult(!viewModel.readOnly, retry = false))
    }

    private fun loadTileCacheInfo(callback: ((Boolean) -> Unit)?) {
        val ctx = requireContext()
        // If no preview info can be created, the callback gets false and no check is launched.
        val info: CustomTileCacheInfo = viewModel.createPreviewTask(ctx).first
            ?: run { callback?.invoke(false); return }
        val scope = tileCheckScope
        // Runs on the main dispatcher, so everything after withContext may touch views.
        scope.launch {
            // download one tile to check the url
            val urlTestResult = withContext(Dispatchers.IO) {
                var result: UrlCheckResult? = null
                var conn: HttpURLConnection? = null
                var url: String? = null
                try {
                    // Inside the IO block, requireContext throws when the fragment is detached;
                    // the catch below turns that into a result.
                    url = viewModel.buildTileUrl(requireContext(), info)
                    if (url == null) {
                        result = UrlCheckResult("URL is null!!!")
                    } else {
                        val tileUrl = Downloader.connectUrl(url)
                        conn = tileUrl.openConnection() as HttpURLConnection
                        // Reading the message first sends the request; the body is then decoded
                        // directly.
                        val msg = conn.responseMessage
                        // decodeStream returns null for data that isn't an image, so the bitmap
                        // only serves as a success flag and is recycled at once.
                        val bm = BitmapFactory.decodeStream(conn.inputStream)
                        var success = false
                        if (bm != null) {
                            success = true
                            bm.recycle()
                        }
                        val responseCode = conn.responseCode
                        result = UrlCheckResult(url, msg, responseCode, success)
                    }
                } catch (e: Exception) {
                    // Falls back to the exception text when the url was never built.
                    val checkedUrl = url ?: e.localizedMessage ?: e.toString()
                    result = UrlCheckResult(checkedUrl, e)
                } finally {
                    // The finally block runs on success and on failure, so the connection is
                    // always released.
                    conn?.disconnect()
                }
                return@withContext result
            }
            // Stays true while the result is handled; only the exception branch and the success
            // branch reset it.
            viewModel.readOnly = true
            urlTestResult?.let {
                if (it.exception != null) {
                    val frag = MessageDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(StringRes.errorTitle))
                    val sb = StringBuilder()
                    // The exception text, when there is one, goes above the checked url.
                    if (it.exception!!.localizedMessage != null) {
                        sb.append(it.exception!!.localizedMessage ?: it.exception!!.message)
                        sb.append("\n")
                    }
                    sb.append(it.checkedUrl)
                    args.putString("msg", sb.toString())

                    // The open-url button and the url in returnData are added only for http urls;
                    // otherwise the positive button is hidden.
                    when (viewModel.isHttpUrl(it.checkedUrl)) {
                        true -> {
                            args.putString("bt.pos.txt", getString(ResourceIds.openUrl))
                            args.putInt("action", 123)
                            val returnData = Intent()
                            returnData.putExtra("url", it.checkedUrl)
                            args.putParcelable("returnData", returnData)
                        }
                        else -> {
                            args.putBoolean("bt.pos.visible", false)
                        }
                    }

                    frag.setArguments(args)
                    FragmentLauncher.launch(this@TileCacheWizardFragment, frag, false)
                    viewModel.readOnly = false
                } else {
                    try {
                        // A code of -1 or 400 and above, except 403, counts as a failure: 404
                        // shows this dialog, while 403 and 200 go on to the image check.
                        if (it.responseCode == -1 || (it.responseCode >= 400 && it.responseCode != 403)) {
                            val frag = MessageDialogFragment()
                            val args = Bundle()
                            args.putString("title", getString(StringRes.errorTitle))
                            val sb = StringBuilder()
                            sb.append("Status code: ")
                            sb.append(it.responseCode.toString())
                            if (it.responseMsg != null) {
                                sb.append("\n")
                                sb.append(it.responseMsg)
                            }
                            args.putString("msg", sb.toString())

                            when (viewModel.isHttpUrl(it.checkedUrl)) {
                                true -> {
                                    args.putString("bt.pos.txt", getString(ResourceIds.openUrl))
                                    args.putInt("action", 123)
                                    val returnData = Intent()
                                    returnData.putExtra("url", it.checkedUrl)
                                    args.putParcelable("returnData", returnData)
                                }
                                else -> {
                                    args.putBoolean("bt.pos.visible", false)
                                }
                            }

                            frag.setArguments(args)
                            FragmentLauncher.launch(this@TileCacheWizardFragment, frag, false)
                        } else if (!it.success) {
                            val frag = MessageDialogFragment()
                            val frmt = "${getString(ResourceIds.invalidTileImage)}\n${it.checkedUrl}"
                            val args = Bundle()
                            args.putString("title", getString(ResourceIds.invalidTileImage))
                            args.putString("msg", frmt)
                            args.putString("bt.pos.txt", getString(ResourceIds.openUrl))
                            args.putInt("action", 123)
                            val returnData = Intent()
                            returnData.putExtra("url", it.checkedUrl)
                            args.putParcelable("returnData", returnData)

                            frag.setArguments(args)
                            FragmentLauncher.launch(this@TileCacheWizardFragment, frag, false)
                        } else {
                            // return@let only leaves this block, so the callback below still runs
                            // with true.
                            val ctx = context ?: return@let
                            // Keeps the preview zoom at 1 or above; a layer maximum of 0 gives 1.
                            val maxZoom = max(1, info.maxZoomLevel)
                            // The first success initializes the map; later checks only swap the
                            // tile layer.
                            if (!mapFragment.isMapInitialized()) {
                                mapViewRoot.visibility = View.VISIBLE
                                mapFragment.initMap(
                                    ctx,
                                    TileMapPreviewFragment.PreviewConfig(
                                        info,
                                        0.0, 0.0, maxZoom, false, true, true
                                    )
                                )
                            } else {
                                mapFragment.getMapView().run {
                                    setTiledMapLayer(info)
                                    isValidZoomLevel(maxZoom)
                                    invalidate()
                                }
                            }
                            info.let { cacheLayer ->
                                zoomSeekbar.apply {
                                    // After a check, the seekbar range is reset to the layer's
                                    // full zoom range.
                                    minValue = cacheLayer.minZoomLevel
                                    valueLow = cacheLayer.minZoomLevel
                                    maxValue = cacheLayer.maxZoomLevel
                                    valueHigh = cacheLayer.maxZoomLevel
                                    invalidate()
                                }
                                zoomContainerView.visibility = View.VISIBLE
                            }
                            // These flags open caching and input, and the parent wizard then
                            // refreshes this page's UI.
                            viewModel.cachingAllowed = true
                            viewModel.readOnly = false
                            ready = true

                            (parentFragment as WizardFragment<*>).updatePageUi(this@TileCacheWizardFragment)
                        }
                    } catch (e: Exception) {
                        // Errors while updating the UI are logged and not rethrown, so the
                        // callback still runs.
                        AppLog.logError(e)
                    }
                }
            }
            // Reports true whatever the outcome, but only if the coroutine isn't cancelled first.
            callback?.invoke(true)
        }
    }
}
