/*
 * Adds an options menu to a two-page layer wizard. One action offers predefined layers and the
 * other opens a debug dump of the shared LayerSettingsViewModel. Predefined layers are fetched
 * through TileServerCache while a progress fragment tagged "pgrFrag" is shown. Each entry of the
 * JSON "result" array becomes a TileSourceConfig, and the list's names are offered in a
 * SelectionDialogFragment. The list is cached in the activity-scoped view model, so later taps
 * reuse it without another request.
 */
package app.features

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileServerCache
import com.miberen.mapapp.ui.ProgressFragment
import org.json.JSONException
import org.json.JSONObject
import app.routedb.LayerManager
import resources.IconRes
import res.StringRes
import dialogs.DebugInfoFragment
import dialogs.SelectionDialogFragment
import R.AddressFormatter
import R.AppLog as ErrorLogger
import R.FragmentLauncher
import R.PermissionUtils
import R.getStringOrDefault as optStringOrDefault
import R.optStringOrNull

/**
 * Wizard for form based layer creation.
 */
class LayerPickerFragment : WizardFragment<LayerPickerFragment.LayerPagerAdapter>() {

    /**
     * Scoped to the activity, so other fragments of the same activity see the same instance and
     * the stored suggestions outlive this fragment.
     */
    private val viewModel: LayerSettingsViewModel by activityViewModels()

    override fun getWizardCallback(): LayerManager.EventType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The predefined-layers action always sits in the app bar, while Info is kept in the
        // overflow menu; both use group 0 and order 0.
        menu.add(0, MI_ID_SHOW_PREDEFS, 0, ResourceIds.predefinedLayers)
            .setIcon(IconRes.layers)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, MI_ID_INFO, 0, "Info").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MI_ID_SHOW_PREDEFS -> {
                showSuggestionsOrFetch()
                true
            }
            MI_ID_INFO -> {
                val infoFragment = DebugInfoFragment()
                val b = Bundle()
                // The view model's toString text becomes the "msg" argument of the debug dialog.
                b.putString("msg", viewModel.toString())
                infoFragment.arguments = b
                FragmentLauncher.launch(this, infoFragment)
                true
            }
            3 -> {
                viewModel.baseUrl = "Test, 123"
                true
            }
            else -> {
                // IDs not handled here fall through to the default handling.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(MI_ID_SHOW_PREDEFS)
        // Evaluated whenever the menu is prepared: the predefined-layers action shows only while
        // the pager is on page 0.
        item?.isVisible = viewpager.currentItem == 0
    }

    /**
     * Show the suggestions or fetch them from the internet.
     */
    private fun showSuggestionsOrFetch() {
        // A stored list is reused; only when suggestions is null is the server queried, since also
        // returns the list itself and the elvis branch runs only on null.
        viewModel.suggestions?.also { showSelectionDialog(it) } ?: fetchSuggestions()
    }

    /**
     * Show the suggestions in the selection dialog.
     */
    private fun showSelectionDialog(sugs: ArrayList<TileSourceConfig>) {
        // Storing the list here lets the next menu tap skip the network; when called from
        // showSuggestionsOrFetch this reassigns the same list.
        viewModel.suggestions = sugs

        val selectionFragment = SelectionDialogFragment()
        val b = Bundle()
        b.putInt("action", 1)
        // Entries whose layerName is null are left out of the labels; the ones built in
        // parseSuggestions always carry a name read with getString.
        val labels = sugs.mapNotNull { it.layerName }.toTypedArray()
        b.putStringArray("slct.arr", labels)
        selectionFragment.arguments = b
        FragmentLauncher.launch(this@LayerPickerFragment, selectionFragment)
    }

    /**
     * Fetch the suggestions from the server.
     */
    private fun fetchSuggestions() {
        // Returns quietly when the fragment is detached, because the permission check, the toasts
        // and the fetch all need a context.
        val ctx = context ?: return

        if (!PermissionUtils.hasInternetPermission(ctx)) {
            Toast.makeText(ctx, StringRes.permissionDenied, Toast.LENGTH_LONG).show()
            return
        }

        // Added to the child fragment manager under the tag "pgrFrag", which
        // removeProgressFragment uses to find it again.
        val pfl = ProgressFragment()
        val pflb = Bundle()
        pflb.putBoolean("prg_ind", true)
        pflb.putString("msg", getString(StringRes.loading))
        pfl.arguments = pflb
        FragmentLauncher.launch(
            childFragmentManager,
            pfl,
            show = true,
            tag = "pgrFrag"
        )

        val manager = TileServerCache
        // The success lambda hands the JSON to parseSuggestions, and the error callback removes
        // the progress indicator and toasts the message.
        manager.fetch(ctx, manager.getServerUrl(ctx), { json ->
            parseSuggestions(ctx, json)
        }, object : ErrorCallback {
            override fun onError(errorCode: ErrorCallback.ErrorCode, message: String?) {
                removeProgressFragment()
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Parse the suggestions JSON.
     */
    private fun parseSuggestions(context: Context, json: JSONObject) {
        // Removed before parsing, so the indicator disappears even when the JSON turns out to be
        // malformed.
        removeProgressFragment()
        val sugs = ArrayList<TileSourceConfig>()

        try {
            // Each element must carry name, baseUrl, cachingAllowed, imgExt and urlScheme. A
            // missing one throws JSONException, which drops the whole list so that no dialog
            // appears. urlSuffix, localCacheName and termsOfUseHref are optional.
            val jArr = json.getJSONArray("result")
            val len = jArr.length()
            for (idx in 0 until len) {
                val jObj = jArr.getJSONObject(idx)
                val sug = TileSourceConfig()
                sug.layerName = jObj.getString("name")
                sug.url = jObj.getString("baseUrl")
                sug.apiKey = jObj.optStringOrDefault("urlSuffix", "")
                sug.layers = jObj.optStringOrNull("localCacheName")
                sug.transparent = jObj.getBoolean("cachingAllowed")
                // A missing "minz" yields 0; the maximum zoom is read through
                // AddressFormatter.optInt with the keys "maxz" and "maxZoomLevel".
                sug.minZoom = if (jObj.has("minz")) jObj.getInt("minz") else 0
                sug.maxZoom =
                    AddressFormatter.optInt(jObj, "maxz", "maxZoomLevel")
                sug.format = jObj.getString("imgExt")
                sug.title = jObj.optStringOrNull("termsOfUseHref")
                sug.setProviderByName(jObj.getString("urlScheme"))
                sugs.add(sug)
            }

            showSelectionDialog(sugs)
        } catch (e: JSONException) {
            ErrorLogger.logError(e)
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Remove the [ProgressFragment]
     */
    private fun removeProgressFragment() {
        val fm = childFragmentManager
        // Does nothing when no fragment with the tag is attached.
        fm.findFragmentByTag("pgrFrag")?.let { pf ->
            fm.beginTransaction().remove(pf).commit()
        }
    }

    override fun createPageAdapter(fragment: Fragment): LayerPagerAdapter = LayerPagerAdapter(fragment)

    companion object {
        // These IDs are used both to build the menu and to match the selected item.
        private const val MI_ID_SHOW_PREDEFS = 1

        private const val MI_ID_INFO = 4
    }

    class LayerPagerAdapter(wf: Fragment) : WizardPagesAdapter(wf) {

        /**
         * Position 0 gets a TileCacheWizardFragment and every other position a BBoxFragment; each
         * new page is registered through putPage under its position, and getItemCount limits the
         * pager to two pages.
         */
        override fun createFragment(position: Int): Fragment {
            val frag = when (position) {
                0 -> TileCacheWizardFragment()
                else -> BBoxFragment()
            }
            putPage(position, frag)

            return frag
        }

        override fun getItemCount(): Int = 2
    }
}
