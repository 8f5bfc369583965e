/*
 * Stand-in: route navigation (turn instructions, navigation targets) is not in this code base and
 * nothing starts it, so no navigation target or instruction is ever shown. (Route calculation is
 * navigation.RoutingProviders in src/main.)
 */
package navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.listeners.MapOverlay
import com.miberen.mapapp.MapView
import android.view.MotionEvent
import app.featureinfo2.LongIdFragment
import navdata.NavigationTarget
import navdata.NavigationUpdateInfo
import androidx.fragment.app.Fragment

class NavigationInstructionsFragment : Fragment() {
    fun update(ctx: Context, info: NavigationUpdateInfo) {}
    fun setShowInstructions(show: Boolean) {}
    fun stop() {}
    fun showPreviousInstruction() {}
    fun showNextInstruction() {}
}

class NavigationTargetOverlay : MapOverlay() {
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {}
    fun isTargetTouched(e: MotionEvent) = false
    fun getTouchedTarget(): NavigationTarget? = null
}

class NavigationTargetBottomSheet : LongIdFragment<NavigationTarget>() {
    fun showTarget(ctx: Context) {}

    companion object {
        @JvmStatic
        fun setTarget(target: NavigationTarget) {}
    }
}
