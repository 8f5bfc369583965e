package app.featureinfo2

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.TrackingService
import search.SearchResult
import R.LocationUtils

/**
 * Base of the map's info panels. A panel lives in the bottom-sheet container of the map screen
 * (a child of a CoordinatorLayout with a [BottomSheetBehavior]) and shows one item of type [T]:
 * collapsed to its peek height ([getPeekHeight]) when [isPeekEnabled], else expanded. Dragging it
 * away hides it ([onHidden]); with [backEnabled] the back key hides it too.
 */
abstract class LongIdFragment<T> : Fragment() {

    private var data: T? = null

    open val isPeekEnabled: Boolean = true

    open val backEnabled: Boolean = false

    /**
     * The height the collapsed panel shows.
     */
    open fun getPeekHeight(ctx: Context): Int = ctx.resources.getDimensionPixelSize(res.DimenRes.peek_height)

    /**
     * The behavior of the container the panel was added to, null outside a bottom sheet.
     */
    val bottomSheetBehavior: BottomSheetBehavior<View>?
        get() = ((view?.parent as? View)?.layoutParams as? CoordinatorLayout.LayoutParams)
            ?.behavior as? BottomSheetBehavior<View>

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded) onHidden()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    fun setData(data: T) {
        this.data = data
    }

    fun getResult(): T? = data

    /**
     * The tracking service of the map screen the panel is shown on; null before it is connected.
     */
    fun trackingBinder(): TrackingService.TrackingBinder? = (activity as? BaseMapActivity)?.trackingBinder()

    /**
     * Shows the panel with the given search result; see SearchResultFragment.
     */
    open fun bindSearchResult(ctx: Context, searchResult: SearchResult) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backEnabled) { hide() }
        bottomSheetBehavior?.apply {
            isHideable = true
            addBottomSheetCallback(sheetCallback)
            state = if (isPeekEnabled) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroyView() {
        bottomSheetBehavior?.removeBottomSheetCallback(sheetCallback)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        onResumeRefresh()
    }

    /**
     * Runs on every resume: applies the map's zoom limit, the goto button and the peek height.
     */
    open fun onResumeRefresh() {
        applyMaxZoom()
        setupGotoButton()
        updatePeek()
    }

    /**
     * Applies [getPeekHeight] once the views are laid out, and brings a hidden panel back.
     */
    fun updatePeek() {
        view?.post {
            val ctx = context ?: return@post
            bottomSheetBehavior?.apply {
                peekHeight = getPeekHeight(ctx)
                if (state == BottomSheetBehavior.STATE_HIDDEN) state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    /**
     * Builds the views again from the current data.
     */
    fun reload() {
        parentFragmentManager.beginTransaction().detach(this).commitNow()
        parentFragmentManager.beginTransaction().attach(this).commitNow()
    }

    private var hiding = false

    /**
     * Removes the panel and its selection on the map. The first call goes through the map's
     * [com.miberen.mapapp.TileMapTouchHandler.hideBottomSheet], which clears the map's selected
     * marker too and calls back here.
     */
    fun hide() {
        if (!hiding) {
            hiding = true
            if ((activity as? BaseMapActivity)?.mapController?.hideBottomSheet() == true) return
        }
        clearOverlay()
        if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    /**
     * The sheet was dragged away.
     */
    open fun onHidden() {
        hide()
    }

    /**
     * Another panel takes this one's place.
     */
    open fun onReplaced() {
        clearOverlay()
    }

    /**
     * Drops the item's selection on the map.
     */
    open fun clearOverlay() {}

    /**
     * Sets up the goto button for the current tracking state.
     */
    open fun setupGotoButton() {}

    /**
     * Shows [point] in [view] in the coordinates of a coordinate plugin; no plugin is installed in
     * this app, so the view stays hidden.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showCoords(ctx: Context, point: geo.GeoPoint2, view: android.widget.TextView, enabled: Boolean) {
        view.visibility = View.GONE
    }

    /**
     * Calculates a route from the device's last location to [target] on the map
     * ([com.miberen.mapapp.TileMapTouchHandler.calcRouteBetween]); [name] names the target.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startRouteTo(target: geo.GeoPoint2, name: String?) {
        val from = LocationUtils.lastKnownLocation(context ?: return) ?: return
        (activity as? BaseMapActivity)?.mapController?.calcRouteBetween(geo.GeoPoint(from.latitude, from.longitude), geo.GeoPoint().copyFrom(target))
    }

    /**
     * Draws the map again, e.g. after the panel changed what it shows.
     */
    fun refreshMap() {
        (activity as? BaseMapActivity)?.getMapView()?.invalidate()
    }

    /**
     * Applies the zoom limit the panel needs on the map.
     */
    open fun applyMaxZoom() {}
}
