/*
 * Lists waypoints through a WaypointDataSource and hands the ids of chosen waypoints back to the
 * caller as the activity result, then closes.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import model.ListItem;
import model.Waypoint;

public final class WaypointListFragmentActivity extends ListFragmentActivity {

    /**
     * Wraps a single waypoint in a one-element list; null is ignored.
     */
    public final void addWaypointId(Waypoint data) {
        if (data != null) {
            returnWaypointIds(CollectionsKt.arrayListOf(data));
        }
    }

    public final void returnWaypointIds(ArrayList<Waypoint> selectedWps) {
        if (selectedWps != null) {
            // A null or empty selection leaves the activity open with no result set.
            if (selectedWps.size() > 0) {
                Intent result = getIntent();
                // Reuses the launching intent, so its original extras go back alongside the ids
                // under "wps_ids".
                result.putExtra("wps_ids", ListItem.toIdArray(selectedWps));
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initBeforeCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public WaypointDataSource createDataSource() {
        return new WaypointDataSource();
    }
}
