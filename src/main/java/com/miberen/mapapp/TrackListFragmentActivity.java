/*
 * Plugs a TrackDataSource into the inherited list screen.
 */
package com.miberen.mapapp;

public final class TrackListFragmentActivity extends ListFragmentActivity {

    @Override
    public TrackDataSourceBase<?> createDataSource() {
        return new TrackDataSource();
    }
}
