package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import java.util.Locale

/**
 * Shows an HTML page of the app's assets, named by the argument "asset.html". With "chk_loc" the
 * page of the device language ("<lang>/<page>") is shown when the assets hold one.
 */
class WebAssetFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = requireArguments().getString("asset.html") ?: ""
        val localized = Locale.getDefault().language + "/" + page
        val path = if (requireArguments().getBoolean("chk_loc") && hasAsset(localized)) localized else page
        return WebView(requireContext()).apply { loadUrl("file:///android_asset/$path") }
    }

    private fun hasAsset(path: String): Boolean =
        try {
            requireContext().assets.open(path).close()
            true
        } catch (e: Exception) {
            false
        }
}
