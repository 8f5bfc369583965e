/*
 * Opens a single-selection group picker listing the groups held by AppContainer, with the
 * create-route text on its positive button and the caller's key as its action. When a location is
 * given, it is wrapped in an Intent under "searchLoc" and stored as "returnData"; without one,
 * that argument is left out. The dialog is shown through FragmentLauncher.
 */
package search

import android.content.Intent
import android.location.Location
import android.os.Bundle
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ResourceIds
import data.AppContainer
import dialogs.GroupPickerDialog
import R.FragmentLauncher

/**
 * Shows the group picker dialog; a given location is passed along as return data.
 */
object ResultsLauncher {
    fun launch(activity: BaseMapActivity, key: Int, searchResultsLoc: Location?) {
        // The application context serves both the string lookup and the AppContainer access.
        val ctx = activity.applicationContext

        // Build the data set
        val dataSet = GroupPickerDialog.ScrollableListItemData.fromPairs(
            AppContainer.get(ctx).groups
        )

        val dlgFragment = GroupPickerDialog()
        dlgFragment.arguments = Bundle().apply {
            putBoolean("multislct", false)
            putParcelable("groups", dataSet)

            putString(
                "bt.pos.txt",
                ctx.getString(ResourceIds.bt_pos_create_route)
            )
            putInt("action", key)

            val intent = searchResultsLoc?.let {
                Intent().apply {
                    putExtra("searchLoc", it)
                }
            }
            intent?.let {
                putParcelable("returnData", it)
            }
        }

        FragmentLauncher.launch(
            activity,
            dlgFragment,
        )
    }
}
