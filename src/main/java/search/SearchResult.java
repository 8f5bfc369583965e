package search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import geo.GeoPoint2;

/**
 * One search hit: the provider's name, the hit's label (name or address), its position and an
 * optional description. A hit that stands for a stored item carries its reference
 * ({@link #setItemRef}: 1 waypoint, 2 track).
 */
public class SearchResult implements GeoPoint2, Parcelable {
    private final String providerName;
    private final String label;
    private final double latitude;
    private final double longitude;
    private final String description;
    private String type;
    private double distance = Double.NaN;
    private int itemType;
    private long itemId = -1;

    public SearchResult(String providerName, String label, double latitude, double longitude, String description) {
        this.providerName = providerName;
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    public SearchResult(String providerName, String label, double latitude, double longitude) {
        this(providerName, label, latitude, longitude, null);
    }

    public String getProviderName() { return providerName; }
    public String getLabel() { return label; }
    @Override public double getLatitude() { return latitude; }
    @Override public double getLongitude() { return longitude; }
    @Override public double getAltitude() { return 0; }
    public String getDescription() { return description; }

    /** The kind of hit, e.g. "Coordinate", "Track", "Waypoint"; null for a plain place. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    /** Details (HTML), phone, opening hours and the extra tags: none of the providers supplies them. */
    public String getDetails() { return null; }
    public String getPhone() { return null; }
    public String getOpeningHours() { return null; }
    public HashMap<String, String> getStringMap() { return new HashMap<>(); }

    /** Distance in metres from the location the search ran at. */
    public boolean hasDistance() { return !Double.isNaN(distance); }
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public void setItemRef(int itemType, long itemId) {
        this.itemType = itemType;
        this.itemId = itemId;
    }
    public int getItemType() { return itemType; }
    /** The referenced item's id, -1 without a reference. */
    public long getId() { return itemId; }

    @Override public String toString() { return label; }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(providerName);
        out.writeString(label);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(description);
        out.writeString(type);
        out.writeDouble(distance);
        out.writeInt(itemType);
        out.writeLong(itemId);
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            SearchResult r = new SearchResult(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString());
            r.type = in.readString();
            r.distance = in.readDouble();
            r.itemType = in.readInt();
            r.itemId = in.readLong();
            return r;
        }

        @Override
        public SearchResult[] newArray(int size) { return new SearchResult[size]; }
    };
}
