package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import R.AssetHelper

/**
 * Shows an HTML page of the app's assets, named by the argument "asset.html". With "chk_loc" the
 * page of the device language ("<page>_<lang>.html", [AssetHelper.localizedName]) is shown when the
 * assets hold one.
 */
class WebAssetFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = requireArguments().getString("asset.html") ?: ""
        val localized = AssetHelper.localizedName(page.substringBeforeLast(".html"), ".html")
        val path = if (requireArguments().getBoolean("chk_loc") && AssetHelper.assetExists(requireContext().assets, localized)) localized else page
        val html = requireContext().assets.open(path).bufferedReader().use { it.readText() }
        return ScrollView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            isClickable = true
            addView(TextView(context).apply {
                id = R.id.assetText
                text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                setPadding(32, 32, 32, 32)
            })
        }
    }
}
