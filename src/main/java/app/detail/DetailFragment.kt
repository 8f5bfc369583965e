/*
 * Shows the details of the feature held by a view model shared across the activity. onCreateView
 * inflates the layout, finds four views and builds one coordinate formatter, then observes the
 * view model's feature; each emitted value is written into those views by bindViews.
 */
package app.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView

import feature.Feature
import feature.ValueUnits

/**
 * For displaying feature info details
 */
class DetailFragment : Fragment() {

    private val viewModel: FeatureInfoViewModel by activityViewModels()

    /**
     * A null feature skips the whole block, so the views keep what they last showed.
     */
    private fun bindViews(
        title: TextView,
        description: TextView,
        statisticsView: InlineLabelAndValueView,
        coordFormatter: CoordProvider,
        wayPointView: LabelAndValueView,
        feature: Feature?,
    ) = feature?.apply {
        val context = requireContext()
        // a blank label is replaced by a name derived from the feature
        title.text = this.title()?.ifBlank {
            ValueUnits.typeOf(this).string(context)
        }

        if (this.description().isNullOrBlank()) {
            // GONE frees the layout space; VISIBLE is set again because later features reuse the
            // same views.
            description.visibility = View.GONE
        } else {
            description.text = this.description()
            description.visibility = View.VISIBLE
        }

        statisticsView.setValueText(coordFormatter.formatBounds(boundingBox()))

        wayPointView.setValueText(coordFormatter.format(location()))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(AppResourceIds.featureDetailsFragment, container, false)

        val titleView: TextView = rootView.findViewById(ViewIds.titleText)
        val descView: TextView = rootView.findViewById(ViewIds.descriptionText)
        val statisticsView: InlineLabelAndValueView = rootView.findViewById(ViewIds.statisticsValue)
        val wayPointView: LabelAndValueView = rootView.findViewById(ViewIds.wayPointValue)

        val ctx = requireContext()
        // Preferences are read once per created view, so a changed format shows only after the
        // view is recreated.
        val coordFormatter = CoordFormatFactory.fromDefaultPreferences(ctx)

        // Tying the observer to viewLifecycleOwner drops it with the view, so a recreated view
        // doesn't add a second one.
        viewModel.feature.observe(viewLifecycleOwner) { feature ->
            bindViews(titleView, descView, statisticsView, coordFormatter, wayPointView, feature)
        }

        return rootView
    }
}
