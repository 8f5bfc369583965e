/*
 * Supplies a ShapeDataSource to the inherited grid screen.
 */
package com.miberen.mapapp;

import android.os.Bundle;

public final class ShapeGridViewFragmentActivity extends GridFragmentActivity {

    @Override
    public DataSource<ShapeItem> createDataSource() {
        return new ShapeDataSource();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which does the base creation work.
        initBeforeCreate();
        super.onCreate(savedInstanceState);
    }
}
