/*
 * Shows the locally cached maps list full-screen by placing a list fragment in the window's
 * content area. As the bulk download listener, it opens the bulk download progress screen when a
 * bulk download is requested.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import bulkdownload.BulkDownloadRequest;

/**
 * Fragment-Activity to show a list of locally cached maps.
 */
public final class CachedMapsListFragmentActivity extends BaseMapActivity implements BulkDownloadRequest.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, so adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment f = new CachedMapsListFragment();
            f.setArguments(getIntent().getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, f).commit();
        }
    }

    @Override
    public void onBulkDownloadRequested() {
        // A plain intent with no extras, so the progress screen gets nothing about the request
        // from here.
        Intent intent = new Intent(this, BulkDownloadProgressFragmentActivity.class);
        startActivity(intent);
    }
}
