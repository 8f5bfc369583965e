package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import R.HtmlTextUtils

/**
 * The credits and links a layer lists about itself ([TiledMapLayer.getTileSources]), shown with
 * the layer's attribution view by [show].
 */
object MapLayerList {

    /**
     * One entry of the list; by default a line of text with its link.
     */
    abstract class ListItem {
        internal var host: FragmentActivity? = null

        /** The screen the list is shown on. */
        fun activity(): FragmentActivity? = host

        open fun createView(ctx: Context, inflater: LayoutInflater, group: ViewGroup?): View =
            TextView(ctx).apply {
                text = HtmlTextUtils.fromHtml2(html(ctx))
                movementMethod = LinkMovementMethod.getInstance()
            }

        protected open fun html(ctx: Context) = ""

        protected fun link(text: String, url: String?) = if (url == null) text else "<a href=\"$url\">$text</a>"

        protected fun specText(ctx: Context, spec: TiledMapLayer.CacheSpec?, url: String?) =
            if (spec != null && spec.size != 0) ctx.getString(spec.size) else url ?: ""
    }

    class Attribution(val text: String, val url: String? = null) : ListItem() {
        override fun html(ctx: Context) = link(text, url)
    }

    class AboutLink(val spec: TiledMapLayer.CacheSpec?, val url: String) : ListItem() {
        override fun html(ctx: Context) = link(specText(ctx, spec, url), url)
    }

    class LegendLink(val url: String) : ListItem() {
        override fun html(ctx: Context) = link(ctx.getString(R.string.legend), url)
    }

    class LayerListEntry(val spec: TiledMapLayer.CacheSpec?, val url: String? = null) : ListItem() {
        override fun html(ctx: Context) = link(specText(ctx, spec, url), url)
    }

    /**
     * Shows the layer's attribution view and list in a dialog over [activity].
     */
    fun show(activity: FragmentActivity, layer: TiledMapLayer): AlertDialog {
        val inflater = LayoutInflater.from(activity)
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layer.createView(activity, box, inflater)?.let { box.addView(it) }
        layer.getTileSources(activity)?.filterIsInstance<ListItem>()?.forEach {
            it.host = activity
            box.addView(it.createView(activity, inflater, box))
        }
        return AlertDialog.Builder(activity).setTitle(layer.getLabel(activity))
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
