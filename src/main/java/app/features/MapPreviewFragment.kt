/*
 * A wizard page base that receives map-view callbacks and ignores all of them except
 * onViewChanged, which redraws the preview through mapFragment. Subclasses must assign mapFragment
 * before a view change arrives, or the lateinit access throws.
 */
package app.features

import android.view.MotionEvent
import com.miberen.mapapp.MapView
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import projection.Projection

/**
 * [WizardPageFragment] with map-preview functionality (see [TileMapPreviewFragment]).
 */
open class MapPreviewFragment : WizardPageFragment(), TileMapViewCallback {

    protected lateinit var mapFragment: TileMapPreviewFragment

    override fun onLongPress(event: MotionEvent) {
    }

    override fun onOverzoom(overzoomFactor: Float) {
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
    }

    override fun onProjectionChanged(newProjection: Projection) {
    }

    /**
     * Returning false here, as in onSingleTapConfirmed and onDrag, leaves the event unconsumed.
     */
    override fun onTouch(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onViewChanged(view: MapView) {
        mapFragment.refreshMapView()
    }

    override fun onHeadingChanged(heading: Float) {
    }

    override fun onDrag(x: Float, y: Float): Boolean {
        return false
    }

}
