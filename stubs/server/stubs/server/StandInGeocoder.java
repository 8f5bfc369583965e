/*
 * Stand-in for the platform's geocoding service behind android.location.Geocoder, which Robolectric leaves
 * unanswered (its ShadowGeocoder takes only the short listener overload, so a blocking lookup waits 15 s and
 * fails): place names are looked up in the stand-in server's place list. Registered in robolectric.properties.
 */
package stubs.server;

import android.location.Address;
import android.location.Geocoder;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StandInGeocoder {

    @Implementation
    protected void getFromLocationName(String name, int max, double s, double w, double n, double e, Geocoder.GeocodeListener listener) throws Exception {
        listener.onGeocode(StandInServer.search(name, max).stream().map(f -> {
            Address a = new Address(Locale.ROOT);
            a.setAddressLine(0, f.name() + ", " + f.region() + ", Norge");
            a.setLatitude(f.lat());
            a.setLongitude(f.lon());
            return a;
        }).toList());
    }
}
