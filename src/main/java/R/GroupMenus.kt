/*
 * Builds unit-picker dialogs and a text summary of a measured track. showBasicMenu and
 * showExtendedMenu fill one GroupPickerDialog.Builder with groups in a fixed order. First comes a
 * custom entry, then area units (basic) or length units (extended) by level. showDialog then hands
 * the builder and action id to the dialog through its argument bundle. buildSummary joins point
 * count, distance and duration into one string, with bold tags around the values.
 */
package R

import F.TrackMetrics
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AppResourceIdsSecondary
import com.miberen.mapapp.ResourceIds
import app.measure.MeasureActionModeCallback
import p.CommonStrings
import r.GroupPickerDialog

object GroupMenus {

    /**
     * Adds one titled group to the builder. Labels and data are appended in step, so the label at
     * each index belongs to the saved state at the same index.
     */
    private fun fillChoices(
        activity: FragmentActivity,
        builder: GroupPickerDialog.Builder,
        titleRes: Int,
        units: List<MeasureValue.Unit>
    ) {

        val labels = mutableListOf<String>()
        val data = mutableListOf<MeasureActionModeCallback.UnitSavedState>()

        units.forEach {
            val label = when (it) {
                // CUSTOM has no unit forms to show, so it gets a fixed string, while every other
                // unit gets its bothForms text.
                MeasureValue.Unit.CUSTOM -> activity.getString(CommonStrings.custom)
                else -> MeasureValue.bothForms(activity, it)
            }

            labels += label

            data += MeasureActionModeCallback.UnitSavedState(it)
        }

        builder.setChoices(activity.getString(titleRes), labels, data)
    }

    private fun wrapTag(tag: String, txt: String) = "<$tag>$txt</$tag>"

    private fun showDialog(activity: FragmentActivity, builder: GroupPickerDialog.Builder, actionId: Int) {
        val dlg = GroupPickerDialog()
        val args = Bundle().apply {
            // False gives a single-choice picker.
            putBoolean("multislct", false)
            putParcelable("groups", builder)
            putString("bt.pos.txt", activity.getString(ResourceIds.positiveButtonLabel))
            // The action id travels with the dialog so its result can be matched to the menu that
            // opened it.
            putInt("action", actionId)
        }

        dlg.arguments = args
        FragmentLauncher.launch(activity, dlg)
    }

    fun showBasicMenu(activity: FragmentActivity, action: Int) {
        val builder = GroupPickerDialog.Builder()

        fillChoices(activity, builder, ResourceIds.customUnitGroupTitle, listOf(MeasureValue.Unit.CUSTOM))
        fillChoices(activity, builder, ResourceIds.firstUnitGroupTitle, MeasureValue.areaUnits(1))
        fillChoices(activity, builder, ResourceIds.secondUnitGroupTitle, MeasureValue.areaUnits(2))

        showDialog(activity, builder, action)
    }

    fun showExtendedMenu(activity: FragmentActivity, action: Int) {
        val builder = GroupPickerDialog.Builder()

        fillChoices(activity, builder, ResourceIds.customUnitGroupTitle, listOf(MeasureValue.Unit.CUSTOM))
        fillChoices(activity, builder, ResourceIds.firstUnitGroupTitle, MeasureValue.lengthUnits(1))
        fillChoices(activity, builder, ResourceIds.secondUnitGroupTitle, MeasureValue.lengthUnits(2))
        fillChoices(activity, builder, ResourceIds.thirdUnitGroupTitle, MeasureValue.lengthUnits(3))

        showDialog(activity, builder, action)
    }

    fun buildSummary(ctx: Context, metrics: TrackMetrics, delim: String = " "): String {
        with(StringBuilder()) {
            val pointCnt = metrics.points.size
            // The point count appears only for more than one point. With 3 points the plural
            // string and a delimiter come first. With 0 or 1 the summary starts directly with the
            // distance label.
            if (pointCnt > 1) {
                append(ctx.resources.getQuantityString(AppResourceIdsSecondary.pointCountPlural, pointCnt, pointCnt))
                append(delim)
            }

            append(ctx.getString(ResourceIds.distanceLabel)).append(": ")
            // Values are wrapped as <b>…</b>, so callers get markup rather than plain text.
            append(wrapTag("b", UnitFormatter.formatDistance(metrics.distance, null).format(ctx)))

            append(delim)
            append(ctx.getString(ResourceIds.durationLabel)).append(": ")
            append(wrapTag("b", UnitFormatter.formatElapsedText(metrics.duration)))

            return toString()
        }
    }
}
