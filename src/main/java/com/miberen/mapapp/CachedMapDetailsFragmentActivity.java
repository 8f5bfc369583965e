package com.miberen.mapapp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment-Activity to show details about a locally cached map.
 */
public final class CachedMapDetailsFragmentActivity extends BaseMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            //do this only if there's no current state

            Fragment f = new CachedMapDetailsFragment();
            // The intent's extras go to the fragment as its arguments.
            f.setArguments(getIntent().getExtras());

            // Only on first creation: the fragment manager restores the fragment after recreation,
            // so a second replace would add a duplicate.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, f).commit();
        }
    }
}
