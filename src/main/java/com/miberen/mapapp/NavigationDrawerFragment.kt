/*
 * Builds the navigation drawer's list and routes each tap to an action on the hosting
 * TileMapActivity. onCreateView fills a list of DrawerItem rows, with SeparatorItem rows between
 * groups, and hands it to DrawerAdapter. DrawerAdapter picks a row layout from each item's type.
 * The upgrade row is kept in a field so that onResume can take it out once the full version is
 * detected. onItemClick turns an item's numeric id into a Runnable, which is passed to
 * closeDrawerThen.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import res.StringRes
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.ui.ListInsetsHelper

class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Layout that onCreateView inflates. It must contain the drawerHeader and drawerList views
     * looked up there.
     */
    private val layoutResId: Int = AppResourceIds.navigationDrawer

    private lateinit var listView: ListView
    private lateinit var adapter: DrawerAdapter

    /**
     * Added first when not null. Nothing shown here assigns it, so the list normally starts with
     * the trip master entry.
     */
    private var headerItem: DrawerItem? = null
    /**
     * Set only while building a list for a non-full version. It keeps the exact instance, because
     * ArrayAdapter.remove matches by equals and DrawerItem does not override it.
     */
    private var upgradeItem: DrawerItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContext.init(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(layoutResId, container, false)
        val ctx = requireContext()

        ListInsetsHelper.applyInsets(rootView)

        // The listener returns true, so it consumes the touch. It calls postAboutAction for every
        // touch event it receives, not only for a completed tap.
        rootView.findViewById<View>(ViewIds.drawerHeader)?.setOnTouchListener { _, _ ->
            postAboutAction()
            return@setOnTouchListener true
        }

        listView = rootView.findViewById(ViewIds.drawerList)

        val act = requireActivity()

        val items = ArrayList<DrawerItem>()
        headerItem?.let { items.add(it) }

        // The second number is the id that onItemClick switches on, for example 3 opens the track
        // list. Ids must stay unique and in step with that switch.
        items.add(DrawerItem(ctx, 1, ResourceIds.tripMaster, ResDrawable.tripMaster))
        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, 2, ResourceIds.waypoints, ResDrawable.waypoints))
        items.add(DrawerItem(ctx, 3, ResourceIds.tracks, ResDrawable.tracks))
        items.add(DrawerItem(ctx, 4, ResourceIds.routes, ResDrawable.routes))
        items.add(DrawerItem(ctx, 16, ResourceIds.shapes, ResDrawable.shapes))
        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, 5, ResourceIds.layers, ResDrawable.layers))
        items.add(DrawerItem(ctx, 7, ResourceIds.manageLayers, ResDrawable.manageLayers))
        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, 9, ResourceIds.options, ResDrawable.options))
        items.add(SeparatorItem())
        val app = act.application
        if (!ModeChecker.isFullVersion(app)) {
            // This row goes between options and help only when ModeChecker reports a non-full
            // version.
            upgradeItem = DrawerItem(ctx, 14, StringRes.upgrade, ResDrawable.upgrade).also { items.add(it) }
        }
        resources.getBoolean(LayoutBoolRes.drawerFlag)
        items.add(DrawerItem(ctx, 10, ResourceIds.help, ResDrawable.help))
        items.add(DrawerItem(ctx, 11, ResourceIds.tutorial, ResDrawable.tutorial))
        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, 12, ResourceIds.restore, ResDrawable.restore))

        // The adapter wraps this same list, so later remove calls change it in place.
        adapter = DrawerAdapter(act, act.layoutInflater, items)
        listView.adapter = adapter
        listView.onItemClickListener = this

        return rootView
    }

    fun resetState() {}

    /** After a purchase (the store's flow returns here) the upgrade entry goes. */
    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so a purchase made in another screen takes effect when
        // the user returns.
        if (ModeChecker.isFullVersion(requireActivity().application)) removeUpgradeItem()
    }

    /**
     * Removes the upgrade item if existant and notifies the adapter about a data change.
     */
    fun removeUpgradeItem() {
        // upgradeItem is non-null only after onCreateView has also set adapter, so the lateinit
        // adapter is ready here. Repeated calls are harmless, because removing an item that is no
        // longer present leaves the list unchanged.
        upgradeItem?.let {
            adapter.remove(it)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The host must be a TileMapActivity, otherwise this cast throws.
        val act = activity as TileMapActivity
        val item = adapter.getItem(position) ?: return

        fun aboutRunnable() = Runnable { startActivity(Intent(context, AboutActivity::class.java)) }

        // Ids with no branch, such as the separators' -1, yield null. Id 6 yields null whenever
        // act.isLayerUsable() is false.
        val runnable: Runnable? = when (item.id) {
            1 -> Runnable { act.openTripMaster() }
            2 -> Runnable { act.openWaypointList() }
            3 -> Runnable { act.openTrackList() }
            4 -> Runnable { act.openRouteList() }
            5 -> Runnable { act.refreshContent() }
            6 -> {
                if (act.isLayerUsable()) Runnable { act.clearTiledOverlay() } else null
            }
            7 -> Runnable { act.openManageLayers() }
            9 -> Runnable { act.openOptions() }
            10 -> Runnable { act.openHelp() }
            11 -> Runnable { act.showTutorial(0) }
            12 -> Runnable { act.restoreIfNeeded() }
            14 -> Runnable { ModeChecker.showUpgrade(act) }
            15 -> Runnable {/* does nothing */ }
            16 -> Runnable { act.startActivity(Intent(act, ShapeListFragmentActivity::class.java)) }
            0 -> aboutRunnable()
            else -> null
        }

        when {
            runnable != null -> act.closeDrawerThen(runnable)
            // A header row with no matching action still closes the drawer, but nothing runs
            // afterwards.
            item.type == DrawerItem.ItemType.HEADER -> act.closeDrawerThen(null)
        }
    }

    private fun postAboutAction() {
        val act = activity as TileMapActivity
        act.closeDrawerThen(Runnable { startActivity(Intent(context, AboutActivity::class.java)) })
    }

    companion object {}

    open class DrawerItem(
        val id: Int,
        val title: String?,
        val iconRes: Int,
        val type: ItemType = ItemType.ENTRY
    ) {
        enum class ItemType {
            HEADER, ENTRY, SEPARATOR
        }

        /**
         * The title string is looked up once, when the item is built.
         */
        constructor(ctx: Context, id: Int, resTitle: Int, iconRes: Int) : this(id, ctx.getString(resTitle), iconRes)

        /**
         * Returning null makes getView fall back to iconRes. Subclasses can override this to
         * supply a drawable directly.
         */
        open fun getIcon(ctx: Context): Drawable? = null
    }

    /**
     * Separators use -1 as both id and icon and have no title. isEnabled keeps them from being
     * clicked.
     */
    class SeparatorItem : DrawerItem(-1, null, -1, ItemType.SEPARATOR)

    private class DrawerAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        objects: ArrayList<DrawerItem>
    ) : ArrayAdapter<DrawerItem>(context, AppResourceIds.drawerEntry, objects) {

        /**
         * This count must cover the values 0, 1 and 2 returned by getItemViewType. ListView
         * recycles views only within one type, so a convertView always matches its row's layout.
         */
        override fun getViewTypeCount(): Int = 3

        override fun getItemViewType(position: Int): Int {
            return when (getItem(position)?.type) {
                DrawerItem.ItemType.ENTRY -> 1
                DrawerItem.ItemType.SEPARATOR -> 2
                else -> 0
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // A missing item is drawn as a separator.
            val type = item?.type ?: DrawerItem.ItemType.SEPARATOR
            var retView: View? = convertView
            when (type) {
                DrawerItem.ItemType.SEPARATOR -> {
                    if (retView == null) retView = inflater.inflate(AppResourceIds.drawerSeparator, parent, false)
                }
                DrawerItem.ItemType.ENTRY -> {
                    if (retView == null) retView = inflater.inflate(AppResourceIds.drawerEntry, parent, false)
                    // The drawerEntry layout must contain a TextView with the id
                    // android.R.id.text1.
                    val tv = retView!!.findViewById<TextView>(android.R.id.text1)
                    tv.text = item?.title

                    val iconDrawable = item?.getIcon(context)
                    if (iconDrawable != null) tv.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
                    else tv.setCompoundDrawablesWithIntrinsicBounds(item?.iconRes ?: 0, 0, 0, 0)
                }
                DrawerItem.ItemType.HEADER -> {
                    // no view can be created here for a header item
                    if (retView == null) throw NullPointerException()
                }
            }
            return retView!!
        }

        override fun isEnabled(position: Int): Boolean {
            val item = getItem(position)
            // A null item counts as enabled, because only the SEPARATOR type is excluded.
            return item?.type != DrawerItem.ItemType.SEPARATOR
        }
    }
}
