package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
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
        val html = requireContext().assets.open(path).bufferedReader().use { it.readText() }
        return ScrollView(requireContext()).apply {
            addView(TextView(context).apply {
                id = R.id.assetText
                text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                setPadding(32, 32, 32, 32)
            })
        }
    }

    private fun hasAsset(path: String): Boolean =
        try {
            requireContext().assets.open(path).close()
            true
        } catch (e: Exception) {
            false
        }
}
