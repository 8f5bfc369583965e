package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import dialogs.GroupPickerDialog
import grid.GridSpan
import res.ColorResIds
import res.ResBoolIds
import util.ExportFragment
import R.FragmentLauncher

object LayerGroupDialogHelper {

    /**
     * Returns the span values for the current layout and screen width.
     */
    fun gridSpan(ctx: Context): GridSpan {
        // Worked values as (spanCount, spanSize): two-pane gives (5, 3) on a big screen, else (3,
        // 5). Single-pane gives (3, 3) on a big screen, else (2, 4) up to 320dp wide and (2, 5)
        // above that.
        val resources = ctx.resources
        val bigScreen = resources.getBoolean(ResBoolIds.bigScreen)
        val isTwoPane = resources.getBoolean(LayoutBoolRes.twoPane)
        // A width of exactly 320dp still counts as small.
        val isSmallScreen = ExportFragment.screenWidthDp(ctx) <= 320f
        // These defaults survive only for a single-pane layout that is neither small nor big.
        var spanCount = 2
        var spanSize = 5
        if (isTwoPane) {
            spanCount = if (bigScreen) 5 else 3
            spanSize = if (bigScreen) 3 else spanSize
        } else {
            if (isSmallScreen) {
                spanCount = if (bigScreen) 3 else 2
                spanSize = if (bigScreen) 3 else 4
            } else {
                spanCount = if (bigScreen) 3 else spanCount
                spanSize = if (bigScreen) 3 else spanSize
            }
        }
        return GridSpan(spanCount, spanSize)
    }

    /**
     * Shows a dialog to pick one of the fields provided by [dController], grouped as returned by it.
     *
     * @param fa The hosting activity.
     * @param dController Provides the field groups.
     * @param usedField The field whose label is shown in the title; returned as "used_field" in the return data.
     * @param action The action passed on to the dialog.
     * @param withBackground Whether the first group gets a background color.
     */
    fun showGroupPicker(fa: FragmentActivity, dController: TrackInfoPanel, usedField: Int, action: Int, withBackground: Boolean = false) {
        val groups = dController.getFieldGroups(fa, true)

        val groupPickerDlg = GroupPickerDialog()
        val args = Bundle()
        val titleFormatter = TrackInfoPanel.getLabel(fa, usedField)
        args.putString("title", fa.getString(ResourceIds.selectFieldTitle, titleFormatter))
        args.putInt("action", action)
        if (withBackground) {
            // This key is set only when withBackground is true. Otherwise it is absent from the
            // arguments, not zero.
            args.putInt("grp0_bg_colot", ContextCompat.getColor(fa.applicationContext, ColorResIds.groupBackground))
        }

        // The field id is carried inside the returnData intent, not as a plain argument.
        val returnData = Intent()
        returnData.putExtra("used_field", usedField)
        args.putParcelable("returnData", returnData)

        val gbuilder = GroupPickerDialog.Builder()
        groups.forEach { fg ->
            val tmFields = fg.tmFields
            val nameList = java.util.ArrayList<String>(tmFields.size)
            val annotations = java.util.ArrayList<GroupPickerDialog.GroupItem>(tmFields.size)
            // Names and annotations are filled at the same index, so entry i of each list
            // describes the same field.
            for (i in 0 until tmFields.size) {
                nameList.add(i, tmFields[i].label)
                annotations.add(i, GroupPickerDialog.GroupItem(tmFields[i].entryValue))
            }
            gbuilder.addGroup(fg.name, nameList, annotations)
        }
        args.putParcelable("groups", gbuilder)

        groupPickerDlg.arguments = args
        FragmentLauncher.launch(fa, groupPickerDlg)
    }
}
