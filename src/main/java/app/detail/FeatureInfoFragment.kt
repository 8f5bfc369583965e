/*
 * Shows a layer's name, description and geometry statistics, all read from a view model that is
 * shared with the hosting activity. onCreateView inflates the layout and looks up each label view.
 * It then registers three LiveData observers tied to the view lifecycle, and each new value
 * rewrites only the views it feeds. The name is set as given, and a blank or null description
 * hides its view. Statistics go to bindStatistics together with a coordinate formatter that is
 * built once per view. bindStatistics fills in the bounds, the coordinate list and a count for
 * each geometry kind.
 */
package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView
import geo.toBoundingBox
import feature.FeatureCollection

/**
 * Show info for a layer.
 */
class FeatureInfoFragment : Fragment() {

    /**
     * activityViewModels scopes this instance to the activity, so whoever calls setLayer on the
     * activity's view model drives what this screen shows.
     */
    private val viewModel: FeatureInfoViewModel by activityViewModels()

    /**
     * Assigns the text as is, so a null value empties the view; visibility is never changed here,
     * unlike setTextOrHide.
     */
    private fun setTextOrEmpty(view: TextView, text: String?) {
        view.text = text
    }

    /**
     * A null or blank value sets GONE so the view takes no layout space. A non-blank value also
     * sets VISIBLE again, which is needed because an earlier blank value may have hidden the view.
     */
    private fun setTextOrHide(view: TextView, text: String?) {
        if (!text.isNullOrBlank()) {
            view.text = text
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    private fun bindStatistics(
        labelBounds: InlineLabelAndValueView,
        crdFmt: CoordProvider,
        labelFeatureCoordinates: LabelAndValueView,
        labelFeaturePoints: InlineLabelAndValueView,
        labelFeatureLineStrings: InlineLabelAndValueView,
        labelFeaturePolygons: InlineLabelAndValueView,
        labelFeatureMultiPolygons: InlineLabelAndValueView,
        labelFeatureLinearRings: InlineLabelAndValueView,
        data: FeatureCollection?
    ) {
        // A null collection returns without touching any view, so the statistics shown for the
        // previous value stay on screen.
        data?.also { fCol ->

            val bbox = fCol.coordinates().toBoundingBox()
            // The bounds are the bounding box of every coordinate in the collection, formatted by
            // the preference-based formatter.
            labelBounds.valueText = crdFmt.formatBounds(bbox)

            labelFeatureCoordinates.valueText = crdFmt.formatList(fCol.coordinates(), " ")
            // Each count is the size of the list the collection returns for that geometry kind,
            // rendered as a decimal string.
            labelFeaturePoints.valueText = fCol.points().size.toString()
            labelFeatureLineStrings.valueText = fCol.lines().size.toString()
            labelFeaturePolygons.valueText = fCol.polygons().size.toString()
            labelFeatureMultiPolygons.valueText = fCol.multiPolygons().size.toString()
            labelFeatureLinearRings.valueText = fCol.linearRings().size.toString()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_feature_info, container, false)

        val labelName = rootView.findViewById<TextView>(R.id.label_name)
        val labelDescription = rootView.findViewById<TextView>(R.id.label_description)

        val labelBounds = rootView.findViewById<InlineLabelAndValueView>(R.id.label_bounds)
        val labelFeatureCoordinates = rootView.findViewById<LabelAndValueView>(R.id.label_feature_coordinates)
        val labelFeaturePoints = rootView.findViewById<InlineLabelAndValueView>(R.id.label_feature_points)
        val labelFeatureLineStrings = rootView.findViewById<InlineLabelAndValueView>(R.id.label_feature_line_strings)
        val labelFeaturePolygons = rootView.findViewById<InlineLabelAndValueView>(R.id.label_feature_polygons)
        val labelFeatureMultiPolygons = rootView.findViewById<InlineLabelAndValueView>(R.id.label_feature_multi_polygons)
        val labelFeatureLinearRings = rootView.findViewById<InlineLabelAndValueView>(R.id.label_feature_linear_rings)

        // Observers bound to viewLifecycleOwner detach when the view is destroyed. When a new view
        // is created, they receive the latest value again.
        viewModel.name.observe(viewLifecycleOwner) { s -> setTextOrEmpty(labelName, s) }
        viewModel.description.observe(viewLifecycleOwner) { s -> setTextOrHide(labelDescription, s) }

        // The formatter is read from preferences once per created view, so a changed coordinate
        // format appears only after the view is recreated.
        val crdFmt = CoordFormatFactory.fromDefaultPreferences(requireContext())
        viewModel.statistics.observe(viewLifecycleOwner) { fc ->
            bindStatistics(labelBounds, crdFmt, labelFeatureCoordinates, labelFeaturePoints, labelFeatureLineStrings, labelFeaturePolygons, labelFeatureMultiPolygons,
                labelFeatureLinearRings, fc)
        }

        return rootView
    }
}
