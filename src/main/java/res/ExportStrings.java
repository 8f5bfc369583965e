package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ExportStrings {
    public static int attribution_opentopomap = R.string.attribution_opentopomap;
    public static int conversion_error = R.string.conversion_error;
    public static int description_waymarked_biking_trails = R.string.description_waymarked_biking_trails;
    public static int description_waymarked_hiking_trails = R.string.description_waymarked_hiking_trails;
    public static int geoData = R.string.geoData;
    public static int gpx_creator = R.string.gpx_creator;
    public static int html_osm = R.string.html_osm;
    public static int id_fn_1 = R.string.id_fn_1;
    public static int layer_contour_lines = R.string.layer_contour_lines;
    public static int layer_earth_at_night = R.string.layer_earth_at_night;
    public static int layer_google_road = R.string.layer_google_road;
    public static int layer_google_satellite = R.string.layer_google_satellite;
    public static int layer_google_terrain = R.string.layer_google_terrain;
    public static int layer_hillshading = R.string.layer_hillshading;
    public static int layer_opencycle = R.string.layer_opencycle;
    public static int layer_openseamap = R.string.layer_openseamap;
    public static int layer_opentopomap = R.string.layer_opentopomap;
    public static int layer_osm_mapnik = R.string.layer_osm_mapnik;
    public static int layer_tf_outdoors = R.string.layer_tf_outdoors;
    public static int layer_waymarked_cycling = R.string.layer_waymarked_cycling;
    public static int layer_waymarked_hiking = R.string.layer_waymarked_hiking;
    public static int noData = R.string.noData;
    public static int printJobTitle = R.string.printJobTitle;
    public static int search_src_nominatim = R.string.search_src_nominatim;
    public static int searchres_type_bearing_dist = R.string.searchres_type_bearing_dist;
    public static int tf_maxZoom_description = R.string.tf_maxZoom_description;
    public static int tf_outdoors_description = R.string.tf_outdoors_description;
    public static int value_invalid = R.string.value_invalid;
    public static int value_rejected = R.string.value_rejected;
    public static int value_required = R.string.value_required;
}
