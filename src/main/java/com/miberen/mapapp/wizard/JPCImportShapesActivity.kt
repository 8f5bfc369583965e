/*
 * Shows a map preview of the features read from the URI in the launching intent and lets the user
 * choose which kinds (points, lines, polygons) to save as a shape. onCreate asks
 * FeatureOverlayViewModel to load the file, and the Compose UI shows the map only once that
 * model's layerState holds a MapConfig. When the map reports a view through onViewChanged, the
 * activity keeps it and draws the overlay onto it. Each switch then updates the model and redraws.
 * On OK, the file name and selected features are copied into ShapeImportViewModel, which saves
 * them, and the shape list opens.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeGestures
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapViewCallback
import app.features.FeatureOverlayViewModel
import app.features.ShapeImportViewModel
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import jpc.JPCMapView
import jpc.MapConfig
import projection.Projection
import res.ResBoolIds
import res.StringRes
import theme.AppTheme

/**
 * Of the map callbacks, only onViewChanged acts. The rest ignore the event, and the touch hooks
 * return false.
 */
class JPCImportShapesActivity :
    ComponentActivity(),
    TileMapViewCallback {

    /**
     * Both models come from viewModels(), so they are scoped to this activity and survive
     * configuration changes. This one owns the parsed features, their counts and the switch flags.
     */
    private val viewModel: FeatureOverlayViewModel by viewModels()
    /**
     * Used only at save time; it is filled from viewModel just before saveLayer runs.
     */
    private val importModel: ShapeImportViewModel by viewModels()
    /**
     * Stays null until the map first calls onViewChanged, and redraw does nothing before then.
     */
    private var previewMap: MapView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing puts content behind the system bars. That is why the layouts below
        // apply the Scaffold's innerPadding and the safe-gesture insets.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val data = intent.data
        // Without a URI, loadFeatures is never called, so the screen shows whatever layerState and
        // statusMessage hold at start.
        if (data != null) {
            viewModel.loadFeatures(this, data)
        }

        // Read once here. A tablet gets the side-by-side Row layout; otherwise the map and options
        // are stacked vertically.
        val isTablet = resources.getBoolean(ResBoolIds.isTablet)
        setContent {
            AppTheme {
                Scaffold(topBar = { TopBar() }) { innerPadding ->
                    // There is no map until the file is read; a failed read shows its message.
                    val mc = viewModel.layerState.value
                    if (mc == null) {
                        // A null message becomes an empty Text, so the screen is blank rather than
                        // failing.
                        Text(viewModel.statusMessage.value ?: "", Modifier.padding(innerPadding))
                        // Leaves the Scaffold content early so neither preview is composed without
                        // a MapConfig.
                        return@Scaffold
                    }
                    if (isTablet) {
                        LandscapePreview(innerPadding, mc)
                    } else {
                        PortraitPreview(innerPadding, mc)
                    }
                }
            }
        }
    }

    override fun onProjectionChanged(newProjection: Projection) {
        // ignore
    }

    /**
     * The map calls this with its current view. Re-rendering here keeps the overlay in step with
     * pans and zooms, and storing the view lets redraw reach the same map later.
     */
    override fun onViewChanged(view: MapView) {
        previewMap = view
        viewModel.renderOverlay(this, view)
    }

    /** Applies the switches to the preview. */
    private fun redraw() {
        previewMap?.let { viewModel.renderOverlay(this, it) }
    }

    /** Saves the features of the switched-on kinds as a shape named after the file, then lists the shapes. */
    private fun saveShapes() {
        // Copied at save time rather than on each toggle, so importModel reflects the switches as
        // they stand when OK is pressed.
        importModel.fileName.value = viewModel.fileName.value
        importModel.features.value = viewModel.selectedFeatures()
        // If saveLayer returns false, the activity stays open and nothing navigates.
        if (importModel.saveLayer(this)) {
            startActivity(Intent(this, ShapeListFragmentActivity::class.java))
            // Finishing means Back from the shape list does not return to this import screen.
            finish()
        }
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
        // ignore
    }

    override fun onHeadingChanged(heading: Float) {
        // ignore
    }

    override fun onOverzoom(overzoomFactor: Float) {
        // ignore
    }

    /**
     * Touch hooks all return false, and this activity consumes none of the map's gestures.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(event: MotionEvent) {
        // nothing to do here
    }

    override fun onDrag(dx: Float, dy: Float): Boolean {
        return false
    }

    override fun onTouch(event: MotionEvent): Boolean {
        return false
    }

    @Composable
    private fun ImportOptions(modifier: Modifier) {
        Card(
            modifier = modifier.padding(6.dp)
        ) {
            Column {
                // Each switch is disabled when its count is zero. Its callback keeps a fixed
                // order: set the flag, recompute hasContent (which enables OK), then redraw the
                // preview.
                ToggleWithText(
                    getFeatureLabel(ResourceIds.jpc_import_shapes_points, viewModel.pointCount.intValue),
                    viewModel.hasPoints.value,
                    viewModel.pointCount.intValue > 0
                ) {
                    viewModel.hasPoints.value = it
                    viewModel.updateHasContent()
                    redraw()
                }
                ToggleWithText(
                    getFeatureLabel(StringRes.jpc_import_shapes_lines, viewModel.lineCount.intValue),
                    viewModel.hasLines.value,
                    viewModel.lineCount.intValue > 0
                ) {
                    viewModel.hasLines.value = it
                    viewModel.updateHasContent()
                    redraw()
                }
                ToggleWithText(
                    getFeatureLabel(StringRes.jpc_import_shapes_polygons, viewModel.polygonCount.intValue),
                    viewModel.hasPolygons.value,
                    viewModel.polygonCount.intValue > 0
                ) {
                    viewModel.hasPolygons.value = it
                    viewModel.updateHasContent()
                    redraw()
                }
            }
        }
    }

    @Composable
    private fun PortraitPreview(innerPadding: PaddingValues, mc: MapConfig) {
        Column(
            modifier = Modifier.padding(innerPadding).fillMaxSize()
        ) {
            // The map and options each take weight 0.5. The unweighted buttons column is measured
            // first, and the two halves split the height that remains.
            Column(
                modifier = Modifier.weight(0.5f)
            ) {
                JPCMapView(
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                    mapConfig = mc,
                    callback = this@JPCImportShapesActivity
                )
            }
            Column(
                modifier = Modifier.weight(0.5f)
            ) {
                ImportOptions(Modifier.fillMaxWidth())
            }
            // Horizontal safe-gesture insets keep the buttons out of edge-swipe zones. Using
            // LayoutDirection.Ltr makes start the physical left inset and end the right, even in
            // right-to-left layouts.
            val safeGestures = WindowInsets.safeGestures.asPaddingValues()
            Column(
                modifier = Modifier
                    .padding(
                        start = safeGestures.calculateStartPadding(LayoutDirection.Ltr),
                        end = safeGestures.calculateEndPadding(LayoutDirection.Ltr)
                    )
            ) {
                BottomButtons(viewModel.hasContent.value)
            }
        }
    }

    @Composable
    private fun LandscapePreview(
        innerPadding: PaddingValues,
        mc: MapConfig
    ) {
        Row(
            modifier = Modifier.padding(innerPadding).fillMaxSize()
        ) {
            Column(
                modifier = Modifier.weight(0.5f)
            ) {
                JPCMapView(
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                    mapConfig = mc,
                    callback = this@JPCImportShapesActivity
                )
            }
            Column(
                modifier = Modifier.weight(0.5f)
            ) {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Weight 1f lets the card fill the space above the buttons, pushing them to
                    // the bottom of the right half.
                    ImportOptions(Modifier.weight(1f))

                    val safeGestures = WindowInsets.safeGestures.asPaddingValues()
                    Column(
                        modifier = Modifier
                            .padding(
                                start = safeGestures.calculateStartPadding(LayoutDirection.Ltr),
                                end = safeGestures.calculateEndPadding(LayoutDirection.Ltr)
                            )
                    ) {
                        BottomButtons(viewModel.hasContent.value)
                    }
                }
            }
        }
    }

    @Composable
    private fun ToggleWithText(
        text: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit
    ) {
        Row(
            Modifier.fillMaxWidth().padding(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With enabled false the switch cannot be toggled, so a kind with no features cannot
            // be switched on from here.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled
            )
            // Padding on all sides gives this otherwise empty Spacer a size of 18 by 18 dp, which
            // separates the switch from its label.
            Spacer(modifier = Modifier.padding(9.dp))
            Text(text)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun TopBar() {
        val title = stringResource(id = ResourceIds.jpc_import_shapes_title)
        TopAppBar(
            title = {
                Text(title)
            },
            navigationIcon = {
                IconButton(onClick = { finish() }) {
                    // With a null contentDescription, accessibility services get no label for the
                    // back icon.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        )
    }

    @Composable
    private fun BottomButtons(isOk: Boolean) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel finishes without saving. The two buttons take equal halves of the width left
            // after the 16 dp spacer.
            Button(
                onClick = { finish() },
                modifier = Modifier.weight(0.5f)
            ) {
                Text(stringResource(android.R.string.cancel))
            }
            Spacer(modifier = Modifier.width(16.dp))
            // isOk is viewModel.hasContent, so OK stays disabled until updateHasContent reports
            // something to save.
            Button(
                onClick = { saveShapes() },
                modifier = Modifier.weight(0.5f),
                enabled = isOk
            ) {
                Text(stringResource(android.R.string.ok))
            }
        }
    }

    @Composable
    private fun getFeatureLabel(stringId: Int, count: Int): String {
        // A count of 0 gives the plain label. A count of 3 gives the label followed by " (3)".
        return if (count == 0) {
            stringResource(stringId)
        } else {
            "${stringResource(stringId)} ($count)"
        }
    }
}
