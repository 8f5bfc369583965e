/*
 * Carries a map view's center, zoom level and heading as a Parcelable, for instance captured from
 * a MapView with fromMapView.
 */
package com.miberen.mapapp

import geo.GeoPoint
import android.os.Parcel
import android.os.Parcelable

/**
 * State values of a map view.
 *
 */
class MapViewState(
    val mapCenter: GeoPoint,
    val zoomLevel: Int,
    val heading: Float
) : Parcelable {

    /**
     * Fields are written in the order center, zoom, heading, which the Parcel constructor reads
     * back in the same order; changing one side alone corrupts restored state.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(this.mapCenter, flags)
        parcel.writeInt(zoomLevel)
        parcel.writeFloat(heading)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapViewState> {
        override fun createFromParcel(parcel: Parcel): MapViewState {
            return MapViewState(parcel)
        }

        fun fromMapView(mapView : MapView): MapViewState {
            return MapViewState(
                mapView.getMapCenter(),
                mapView.zoomLevel,
                mapView.heading
            )
        }

        override fun newArray(size: Int): Array<MapViewState?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null center in the parcel makes !! throw NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(GeoPoint::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readFloat()
    )
}
