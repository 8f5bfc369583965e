/*
 * Hosts a tile map view inside Compose and can overlay zoom buttons on it, with both joined
 * through one remembered MutableState<ZoomState>. A button press replaces that state with a new
 * level, which reruns the map's update block; the block compares the target with the view's
 * current level, steps it and redraws. The map's own zoom callback writes the level it reaches
 * back into the current ZoomState. Of the map's events, only onViewChanged is passed on to the
 * caller's callback.
 */
package jpc

import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView
import projection.Projection
import lib.R as LibR
import com.miberen.mapapp.ModeChecker
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.ui.SMZoomControls

@Composable
fun JPCMapView(modifier: Modifier, mapConfig: MapConfig, callback: TileMapViewCallback? = null) {
    // remember has no keys, so the state is seeded from the first mapConfig only; a later config
    // does not reset the zoom.
    val zoomState = remember { mutableStateOf(ZoomState.fromMapConfig(mapConfig)) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory builds and initialises the view once; the map is opened at the config's
        // center and zoom, with files under the parent of the cache directory.
        AndroidView(factory = { ctx ->
            val view = ScreenTileMapView2(ctx)
            view.setRoundedCornersRadius(ctx.resources.getDimension(LibR.dimen.rounded_corners_radius))
            view.init(
                ctx,
                ModeChecker.getCacheDirectory(ctx).parentFile!!,
                mapConfig.mapLayer,
                object : TileMapViewCallback {
                    // Returning false here and in the other Boolean handlers leaves those touch
                    // gestures to the map view itself.
                    override fun onTouch(e: MotionEvent): Boolean = false
                    override fun onOverzoom(amount: Float) {}
                    override fun onHeadingChanged(heading: Float) {}
                    override fun onDrag(dx: Float, dy: Float): Boolean = false
                    override fun onZoomLevelChanged(zoom: Int) {
                        // This sets the field on the existing ZoomState object instead of
                        // assigning a new one to zoomState.value.
                        zoomState.value.zoomLevel = zoom
                    }
                    override fun onProjectionChanged(newProjection: Projection) {}
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false
                    override fun onLongPress(event: MotionEvent) {}
                    override fun onViewChanged(view: MapView) {
                        // The view's changes are forwarded to the optional caller callback; the
                        // handlers above do nothing else.
                        callback?.onViewChanged(view)
                    }
                },
                mapConfig.center.latitude,
                mapConfig.center.longitude,
                mapConfig.zoom
            )

            view
        },
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            update = { v ->
                // single steps are animated, any other difference jumps to the target level
                val diff = zoomState.value.zoomLevel - v.getZoomLevelConsiderCurrentOverscale()
                when (diff) {
                    -1 -> v.zoomOut()
                    // Example: a state level of 12 against a current level of 11 gives diff 1, an
                    // animated zoomIn.
                    1 -> v.zoomIn()
                    else -> v.isValidZoomLevel(zoomState.value.zoomLevel)
                }

                v.redraw()
            })

        // The buttons sit centred vertically at the end edge, drawn over the map.
        if (mapConfig.zoomControlsVisible) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End
            ) {
                MapViewZoomButtons(mapConfig, zoomState)
            }
        }
    }
}

@Composable
private fun MapViewZoomButtons(mapConfig: MapConfig, zoomState: MutableState<ZoomState>) {
    AndroidView(factory = { ctx ->
        val view = SMZoomControls(ctx)
        view.setOnZoomClickListener(object : SMZoomControls.OnZoomClickListener {
            override fun onZoomTouchDown() {}
            override fun zoomIn() {
                // The upper limit lets the level go initialZoom steps past the layer's maximum,
                // for example 18 + 3 = 21.
                val maxZoomLevel = mapConfig.mapLayer.maxZoomLevel + mapConfig.initialZoom
                val new = zoomState.value.zoomLevel + 1
                if (new <= maxZoomLevel) {
                    // From level 20 under a limit of 21 this stores 21 with the zoom-in flag
                    // false, so the button is disabled at the cap.
                    zoomState.value = ZoomState(new, new < maxZoomLevel, true)
                }
            }
            override fun zoomOut() {
                val minZoomLevel = mapConfig.mapLayer.minZoomLevel
                val new = zoomState.value.zoomLevel - 1
                if (new >= minZoomLevel) {
                    // From level 1 with a layer minimum of 0 this stores 0 with the third flag
                    // false; zoom-in stays enabled after any step down.
                    zoomState.value = ZoomState(new, true , new > minZoomLevel)
                }

            }
            override fun consumeLongClick(): Boolean = false
        })
        view
    }, update = { v ->
        v.setZoomLevel(zoomState.value.zoomLevel)
        v.setIsZoomInEnabled(zoomState.value.zoomInEnabled)
    })
}
