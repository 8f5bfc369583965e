package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ColorResIds {
    public static int calloutBackground = R.color.calloutBackground;
    public static int calloutStroke = R.color.calloutStroke;
    public static int calloutText = R.color.calloutText;
    public static int circleInner = R.color.circleInner;
    public static int circleLine = R.color.circleLine;
    public static int groupBackground = R.color.groupBackground;
    public static int labelBackground = R.color.labelBackground;
    public static int labelText = R.color.labelText;
    public static int markerHalo = R.color.markerHalo;
    public static int trackLine = R.color.trackLine;
    public static int trackPoint = R.color.trackPoint;
}
