/*
 * Shows the style editing controls for whichever feature the shared view model currently selects,
 * and writes each edit straight into that feature. The selection LiveData drives
 * configureControls, which reveals one control group for each style interface the feature
 * implements and hides the rest. Colour and symbol pickers write through lambdas, while each
 * seekbar gets a small listener class that holds the feature and this fragment. Every edit path
 * ends in updateMap, so the hosting activity must be the map-editing activity type.
 */
package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ArrayResIds
import res.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.WaypointIconProvider
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.ui.WaypointIconAdapter
import com.miberen.mapapp.view.WideSeekbar
import palette.ColorArrayIds
import colorpicker.ColorAdapter
import feature.Feature
import style.FillStyle
import style.MarkerStyle
import style.StrokeStyle

class MarkerStyleFragment : Fragment() {

    /**
     * Scoped to the activity, so a selection set by the activity or by another fragment in it
     * reaches this fragment.
     */
    private val viewModel: MarkerStyleViewModel by activityViewModels()

    /**
     * There is one container per style interface, and configureControls toggles its visibility.
     */
    private lateinit var containerMarker: View
    private lateinit var containerStroke: View
    private lateinit var containerArea: View

    private lateinit var recyclerviewMarkerColor: RecyclerView
    private lateinit var wsMarkerSize: WideSeekbar
    private lateinit var recyclerViewMarkerSymbol: RecyclerView

    private lateinit var recyclerViewContourColor: RecyclerView
    private lateinit var wsStrokeWidth: WideSeekbar
    private lateinit var wsStrokeOpacity: WideSeekbar

    private lateinit var recyclerviewFillColor: RecyclerView
    private lateinit var wsFillOpacity: WideSeekbar

    /**
     * configureControls touches every lateinit view field, so all of them are looked up before
     * observing starts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(LayoutIds.fragment_edit_style, container, false)

        containerMarker = root.findViewById(ViewIds.container_marker)
        containerStroke = root.findViewById(ViewIds.container_stroke)
        containerArea = root.findViewById(ViewIds.container_area)

        recyclerviewMarkerColor = root.findViewById(ViewIds.recyclerview_marker_color)
        wsMarkerSize = root.findViewById(ViewIds.ws_marker_size)
        recyclerViewMarkerSymbol = root.findViewById(ViewIds.recyclerview_marker_symbol)

        recyclerViewContourColor = root.findViewById(ViewIds.recyclerview_contour_color)
        wsStrokeWidth = root.findViewById(ViewIds.ws_stroke_width)
        wsStrokeOpacity = root.findViewById(ViewIds.ws_stroke_opacity)

        recyclerviewFillColor = root.findViewById(ViewIds.recyclerview_fill_color)
        wsFillOpacity = root.findViewById(ViewIds.ws_fill_opacity)

        observeViewModel()

        return root
    }

    private fun observeViewModel() {
        // The observer is tied to the view lifecycle, so callbacks stop once the view is
        // destroyed.
        viewModel.selection.observe(viewLifecycleOwner) { feature ->
            configureControls(feature)
        }
    }

    /**
     * The three checks are independent, so a feature implementing several style interfaces shows
     * several groups. A null feature fails every is-check and hides all groups. Each call builds
     * fresh adapters and mappers over the same views.
     */
    private fun configureControls(feature: Feature?) {
        val context = requireContext()

        if (feature is MarkerStyle) {
            containerMarker.visibility = View.VISIBLE
            ColorAdapter(
                context,
                recyclerviewMarkerColor,
                resources.getIntArray(ArrayResIds.palette)
            ) {
                // Inside the is-block the smart cast lets the lambda write the MarkerStyle
                // property directly.
                feature.color = it
                updateMap()
            }

            // This order must match the label list below, because MarkerSizeListener uses the
            // mapper's index into this list: index 0 gives Small and index 2 gives Large.
            val sizeItems = listOf(MarkerStyle.Size.Small, MarkerStyle.Size.Medium, MarkerStyle.Size.Large)
            // The medium label is passed as the second argument. The feature's current size is not
            // read here.
            val sizeMapper = WideSeekbar.StringValueMapper(
                listOf(getString(ResourceIds.small), getString(ResourceIds.medium), getString(ResourceIds.large)),
                getString(ResourceIds.medium)
            )
            wsMarkerSize.valueMapper = sizeMapper
            sizeMapper.onValueChangeListener = MarkerSizeListener(feature, sizeItems, sizeMapper, this)

            WaypointIconAdapter(context, recyclerViewMarkerSymbol, WaypointIconProvider.Category.Waypoint, true) { selectedMapIcon ->
                feature.symbol = selectedMapIcon.id.toString()
                updateMap()
            }
        } else {
            containerMarker.visibility = View.GONE
        }

        if (feature is StrokeStyle) {
            containerStroke.visibility = View.VISIBLE
            ColorAdapter(
                context,
                recyclerViewContourColor,
                resources.getIntArray(ArrayResIds.palette)
            ) {
                feature.strokeColor = it
                updateMap()
            }

            // Stroke width is confined to 1 through 8. The mapper is seeded with the feature's
            // current width before the listener is attached and before the mapper is handed to the
            // seekbar.
            val sw = WideSeekbar.FloatValueMapper(1f, 8f)
            sw.value = feature.strokeWidth
            sw.onValueChangeListener = StrokeWidthListener(feature, this)
            wsStrokeWidth.valueMapper = sw

            // Stroke opacity here, and fill opacity below, both use the 0 to 1 range.
            val so = WideSeekbar.FloatValueMapper(0f, 1f)
            so.value = feature.strokeOpacity
            so.onValueChangeListener = StrokeOpacityListener(feature, this)
            wsStrokeOpacity.valueMapper = so
        } else {
            containerStroke.visibility = View.GONE
        }

        if (feature is FillStyle) {
            containerArea.visibility = View.VISIBLE
            ColorAdapter(
                context,
                recyclerviewFillColor,
                resources.getIntArray(ColorArrayIds.fillPalette)
            ) {
                feature.fillColor = it
                updateMap()
            }

            val fo = WideSeekbar.FloatValueMapper(0f, 1f)
            fo.value = feature.fillOpacity
            fo.onValueChangeListener = FillOpacityListener(feature, this)
            wsFillOpacity.valueMapper = fo
        } else {
            containerArea.visibility = View.GONE
        }
    }

    // redraws the hosting activity's map so the changed style shows up
    private fun updateMap() {
        // The unchecked cast throws if the fragment is detached, which leaves activity null, or if
        // it is hosted by any other activity.
        val activity = activity as EditGDObjectStylePropertiesWithMapActivity
        val mapFragment = activity.getMapFragment()
        mapFragment.redraw()
    }

    /**
     * Reads the chosen position from the mapper rather than parsing the label string it receives.
     */
    class MarkerSizeListener(
        private val feature: Feature,
        private val items: List<MarkerStyle.Size>,
        private val valueMapper: WideSeekbar.StringValueMapper,
        private val hostFragment: MarkerStyleFragment
    ) : WideSeekbar.OnValueChangeListener<String> {
        override fun onValueChanged(value: String, fromUser: Boolean) {
            selectSize(value, fromUser)
        }

        /**
         * The size is applied whatever fromUser says. The cast to MarkerStyle holds because this
         * listener is only created inside the MarkerStyle branch.
         */
        fun selectSize(value: String, fromUser: Boolean) {
            (feature as MarkerStyle).size = items[valueMapper.index]

            hostFragment.updateMap()
        }

    }

    /**
     * The three float listeners follow one pattern. Each writes the received value unchanged into
     * the feature, relies on a cast guaranteed by the branch that creates it, and redraws the map
     * on every change.
     */
    private class StrokeWidthListener(
        private val feature: Feature,
        private val hostFragment: MarkerStyleFragment
    ) : WideSeekbar.OnValueChangeListener<Float> {
        override fun onValueChanged(value: Float, fromUser: Boolean) {
            applyStrokeWidth(value, fromUser)
        }

        fun applyStrokeWidth(value: Float, fromUser: Boolean) {
            (feature as StrokeStyle).strokeWidth = value

            hostFragment.updateMap()
        }
    }

    private class StrokeOpacityListener(
        private val feature: Feature,
        private val hostFragment: MarkerStyleFragment
    ) : WideSeekbar.OnValueChangeListener<Float> {
        override fun onValueChanged(value: Float, fromUser: Boolean) {
            applyStrokeOpacity(value, fromUser)
        }

        fun applyStrokeOpacity(value: Float, fromUser: Boolean) {
            (feature as StrokeStyle).strokeOpacity = value

            hostFragment.updateMap()
        }
    }

    private class FillOpacityListener(
        private val feature: Feature,
        private val hostFragment: MarkerStyleFragment
    ) : WideSeekbar.OnValueChangeListener<Float> {
        override fun onValueChanged(value: Float, fromUser: Boolean) {
            applyFillOpacity(value, fromUser)
        }

        /**
         * Fill opacity is the only fill property with a seekbar, since fill colour goes through
         * the adapter lambda.
         */
        fun applyFillOpacity(value: Float, fromUser: Boolean) {
            (feature as FillStyle).fillOpacity = value

            hostFragment.updateMap()
        }
    }
}
