package types;

import com.miberen.mapapp.R;

/**
 * Labels of the built-in Norwegian layers and overlays, and of the cache specs they list
 * (DEFAULT, INFO). Public static, not final, as in ResourceIds.
 */
public abstract class LayerType {
    public static int TOPO = R.string.TOPO;
    public static int TOPO_RASTER = R.string.TOPO_RASTER;
    public static int GRAYSCALE = R.string.GRAYSCALE;
    public static int NAUTICAL = R.string.NAUTICAL;
    public static int HISTORICAL = R.string.HISTORICAL;
    public static int CADASTRE = R.string.CADASTRE;
    public static int LAKE_DEPTHS = R.string.LAKE_DEPTHS;
    public static int PLACENAMES = R.string.PLACENAMES;
    public static int NAUTICAL_PLACENAMES = R.string.NAUTICAL_PLACENAMES;
    public static int FRILUFTSRUTER_BIKE = R.string.FRILUFTSRUTER_BIKE;
    public static int FRILUFTSRUTER_CC_SKIING_DIFF = R.string.FRILUFTSRUTER_CC_SKIING_DIFF;
    public static int FRILUFTSRUTER_CC_SKIING_PREP = R.string.FRILUFTSRUTER_CC_SKIING_PREP;
    public static int FRILUFTSRUTER_RUTER = R.string.FRILUFTSRUTER_RUTER;
    public static int FRILUFTSRUTER_TREKKING_DIFF = R.string.FRILUFTSRUTER_TREKKING_DIFF;
    public static int FRILUFTSRUTER_TREKKING_TYPE = R.string.FRILUFTSRUTER_TREKKING_TYPE;
    public static int DEFAULT = R.string.DEFAULT;
    public static int INFO = R.string.INFO;
}
