/*
 * Defines an Android Binder callback for tracking events and the Stub that receives them. A remote
 * caller sends a transaction code and a parcel. Stub.onTransact checks the interface descriptor,
 * reads the arguments in the order the sender wrote them, calls the matching callback method that
 * a subclass implements, and writes a no-exception reply. ParcelHelper reads each nullable
 * Parcelable argument.
 */
package com.miberen.mapapp;

import geo.GeoPoint;
import model.TrackingSettings;

import tracking.StatusInfo;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public interface TrackingServiceCallback extends IInterface {
    void onEventReceived(GeoPoint geoPoint);

    void onLocationChanged(Location location);

    void onStatusChanged(StatusInfo statusInfo);

    void onLocationWithInfo(Location location, TrackingSettings trackingSettings);

    void onIdChanged(long id);

    void onLocationUpdated(Location location, TrackingSettings trackingSettings, boolean flag);

    void onProgressChanged(int progress, int max);

    abstract class ParcelHelper {
        /**
         * Thin wrapper over readTypedObject that may return null, so callbacks taking a Location,
         * TrackingSettings, GeoPoint or StatusInfo can receive null.
         */
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        // A leading non-zero int marks a present object; zero means null.
        private static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    abstract class Stub extends Binder implements TrackingServiceCallback

    {
        /**
         * attachInterface records this object under the descriptor, so a same-process lookup by
         * that descriptor gets the Stub itself instead of a proxy.
         */
        public Stub()
        { attachInterface(this, "com.miberen.mapapp.ITrackingServiceCallback"); }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int i, android.os.Parcel parcel, android.os.Parcel parcel1, int j)
            throws android.os.RemoteException
        {
            // Codes 1 to 0xffffff form the Binder range for user calls; for these,
            // enforceInterface throws if the sender wrote a different descriptor.
            if(i >= 1 && i <= 0xffffff)
                parcel.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");
            // 0x5f4e5446 is IBinder.INTERFACE_TRANSACTION, so the reply carries only the
            // descriptor string.
            if(i == 0x5f4e5446) {
                parcel1.writeString("com.miberen.mapapp.ITrackingServiceCallback");
                return true;
            }

            switch(i)
            {
            default:
                // Any code other than 1 to 7 goes to Binder.onTransact.
                return super.onTransact(i, parcel, parcel1, j);

            case 1:
                android.location.Location location = (android.location.Location)ParcelHelper.readParcelable(parcel, android.location.Location.CREATOR);
                // Reads must follow the sender's write order: first the Location, then the
                // TrackingSettings, then the flag int.
                TrackingSettings trackingsettings = (TrackingSettings)ParcelHelper.readParcelable(parcel, TrackingSettings.CREATOR);
                boolean flag;
                // Any non-zero int means true, and 0 means false.
                if(parcel.readInt() != 0)
                    flag = true;
                else
                    flag = false;
                onLocationUpdated(location, trackingsettings, flag);
                parcel1.writeNoException();
                return true;

            case 2:
                onLocationWithInfo((android.location.Location)ParcelHelper.readParcelable(parcel, android.location.Location.CREATOR), (TrackingSettings)ParcelHelper.readParcelable(parcel, TrackingSettings.CREATOR));
                parcel1.writeNoException();
                return true;

            case 3:
                onLocationChanged((android.location.Location)ParcelHelper.readParcelable(parcel, android.location.Location.CREATOR));
                parcel1.writeNoException();
                return true;

            case 4:
                onEventReceived((GeoPoint)ParcelHelper.readParcelable(parcel, GeoPoint.CREATOR));
                parcel1.writeNoException();
                return true;

            case 5:
                onStatusChanged((StatusInfo)ParcelHelper.readParcelable(parcel, StatusInfo.CREATOR));
                parcel1.writeNoException();
                return true;

            case 6:
                // Java evaluates arguments from left to right, so the first int read is progress
                // and the second is max.
                onProgressChanged(parcel.readInt(), parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 7:
                onIdChanged(parcel.readLong());
                parcel1.writeNoException();
                return true;
            }
        }
    }
}
