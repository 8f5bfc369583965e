/*
 * Feeds an expandable list whose headers are SearchResultGroups and whose rows are their
 * SearchResults, each row carrying a favorite button. getChildView binds the result's fields,
 * hides the empty ones, and tags the favorite button with the result so onClick can recover it.
 * onClick saves the result as a waypoint in PlaceDatabase, or deletes it again. The selected list
 * and savedRowIds remember what this adapter instance added, so a removal deletes the same row
 * that was inserted. Without unlimited, no more are added once the store holds 10 entries.
 */
package com.miberen.mapapp

import R.FragmentLauncher
import R.HtmlTextUtils
import R.MeasureValue
import R.UnitFormatter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.routedb.PlaceDatabase
import dialogs.StringMapDialogFragment
import search.SearchResult

/**
 * When unlimited is true, onClick skips the 10-entry cap check; searchResults is read by group and
 * item index on every call.
 */
internal class SearchResultAdapter(
    private val activity: FragmentActivity,
    private val inflater: LayoutInflater,
    private val searchResults: ArrayList<SearchResultGroup>,
    private val coordStringProvider: CoordProvider,
    private val unlimited: Boolean
) : BaseExpandableListAdapter(), View.OnClickListener {
    /**
     * Every add, delete and count in onClick goes through this one database handle.
     */
    private val favoritesStore = PlaceDatabase.get(activity)

    // search results added as favorites
    private val selected = ArrayList<SearchResult>()

    // remember the row ids of the favorites, needed to delete them
    private val savedRowIds = HashMap<SearchResult, Long>()

    /**
     * One formatter is reused for the distance text of every row.
     */
    private val formatter = MeasureValue()

    /**
     * Shows the result's string map in a StringMapDialogFragment under the "stringMap" argument.
     */
    private fun showDetails(searchResult: SearchResult) {
        val fragment = StringMapDialogFragment()
        fragment.arguments = Bundle().apply {
            putSerializable("stringMap", searchResult.getStringMap())
        }
        FragmentLauncher.launch(activity, fragment)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        // Indexes straight into the group's items, so a position out of range throws.
        return searchResults[groupPosition].items[childPosition]
    }

    override fun getGroup(groupPosition: Int): SearchResultGroup {
        return searchResults[groupPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // hasStableIds returns true, so the list view relies on getId being stable for a given
        // result.
        return getChild(groupPosition, childPosition).getId()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val v: View
        val viewHolder: ViewHolder
        // A row is inflated and its views looked up only once, then cached in the tag; the click
        // listener is registered once because it reads the current result from the button's tag at
        // click time.
        if (convertView == null) {
            v = inflater.inflate(AppResourceIds.searchResultItem, parent, false)
            viewHolder = ViewHolder()
            viewHolder.labelView = v.findViewById(ViewIds.labelView)
            viewHolder.descView = v.findViewById(ViewIds.descView)
            viewHolder.detailsView = v.findViewById(ViewIds.detailsView)
            viewHolder.coordsView = v.findViewById(ViewIds.coordsView)
            viewHolder.providerView = v.findViewById(ViewIds.providerView)
            viewHolder.distanceView = v.findViewById(ViewIds.distanceView)
            viewHolder.favoriteButton = v.findViewById(ViewIds.favoriteButton)
            viewHolder.moreView = v.findViewById(ViewIds.moreView)
            viewHolder.favoriteButton!!.setOnClickListener(this)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = v.tag as ViewHolder
        }

        val sr = getChild(groupPosition, childPosition)

        viewHolder.labelView!!.text = sr.getLabel()
        val coords = coordStringProvider.formatCoords(sr.latitude, sr.longitude, ", ")
        viewHolder.coordsView!!.text = coords

        val descStr = sr.getDescription()
        // A null or blank description hides the view; the text is set only when the view is shown.
        val hasDescStr = descStr != null && descStr.isNotBlank()
        viewHolder.descView!!.visibility = if (hasDescStr) View.VISIBLE else View.GONE
        if (hasDescStr) {
            viewHolder.descView!!.text = descStr
        }

        val providerName = sr.getProviderName()
        if (providerName.isNullOrBlank()) {
            viewHolder.providerView!!.visibility = View.GONE
        } else {
            viewHolder.providerView!!.text = providerName
            viewHolder.providerView!!.visibility = View.VISIBLE
        }

        // Rebinding the tag on every call keeps a recycled button pointing at this row's result
        // rather than the previous one.
        viewHolder.favoriteButton!!.tag = sr
        // Only plain places (no type) can be added. A result already in selected gets a disabled
        // button.
        viewHolder.favoriteButton!!.isEnabled = sr.getType() == null && !selected.contains(sr)

        if (sr.hasDistance()) {
            // Builds the string resource, a colon and a space, then the formatted distance, for
            // example a label followed by ": 1.2 km".
            viewHolder.distanceView!!.text =
                activity.getString(ResourceIds.distance) + ": " +
                    UnitFormatter.formatDistance(sr.getDistance(), formatter).format(activity)
            viewHolder.distanceView!!.visibility = View.VISIBLE
        } else {
            viewHolder.distanceView!!.visibility = View.GONE
        }

        val detailsTxt = sr.getDetails()
        if (detailsTxt == null || detailsTxt.isBlank()) {
            viewHolder.detailsView!!.visibility = View.GONE
        } else {
            // Details are parsed as HTML before display, so markup in them is rendered.
            viewHolder.detailsView!!.text = HtmlTextUtils.fromHtml2(detailsTxt)
            viewHolder.detailsView!!.visibility = View.VISIBLE
        }

        if (sr.getStringMap().isNotEmpty()) {
            viewHolder.moreView!!.visibility = View.VISIBLE
            // A fresh listener is set on each bind, replacing the one a recycled row held for its
            // old result.
            viewHolder.moreView!!.setOnClickListener {
                showDetails(sr)
            }
        } else {
            viewHolder.moreView!!.visibility = View.GONE
        }

        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return searchResults[groupPosition].items.size
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group 0 gets id 1000 and group 3 gets id 1003.
        return groupPosition + 1000L
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // convertView is ignored, so a new header view is inflated on every call.
        val v = inflater.inflate(AppResourceIds.searchResultGroupItem, parent, false)
        val labelTV = v.findViewById<TextView>(ViewIds.groupLabel)

        val searchResultGroup = searchResults[groupPosition]
        val groupLabel = searchResultGroup.getLabel(activity)
        labelTV.text = groupLabel

        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun onClick(v: View) {
        val ctx = activity.applicationContext
        val searchResult = v.tag as SearchResult
        // Membership depends on SearchResult equality.
        if (selected.contains(searchResult)) {
            // user decided to remove favorite
            selected.remove(searchResult)
            // The !! relies on every result in selected having had its row id stored when it was
            // added.
            val rowId = savedRowIds[searchResult]!!
            favoritesStore.deleteWaypoints(longArrayOf(rowId))
            // The message is formatted with the tag object itself, so its text comes from the
            // SearchResult's string form rather than getLabel.
            val text = ctx.getString(ResourceIds.removedFromFavorites, v.tag)
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
            v.isEnabled = true
        } else {
            // without unlimited mode the number of favorites is limited
            if (!unlimited && favoritesStore.getCount() >= 10L) {
                ModeChecker.showLimitDialog(activity)
                return
            }

            selected.add(searchResult)
            val wp = ModeChecker.toWaypoint(ctx, searchResult)
            val rowId = favoritesStore.addWaypoint(wp!!, true)
            // Keeping the row id lets a later click delete exactly this waypoint.
            savedRowIds[searchResult] = rowId
            val text = ctx.getString(ResourceIds.addedToFavorites, searchResult.getLabel())
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
            v.isEnabled = false
        }
    }

    /**
     * Each field is assigned once, when getChildView inflates a new row.
     */
    private class ViewHolder {
        internal lateinit var labelView: TextView
        internal lateinit var descView: TextView
        internal lateinit var detailsView: TextView
        internal lateinit var coordsView: TextView
        internal lateinit var providerView: TextView
        internal lateinit var distanceView: TextView
        internal lateinit var favoriteButton: ImageButton
        internal lateinit var moreView: TextView
    }
}
