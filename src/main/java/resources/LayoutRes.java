package resources;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class LayoutRes {
    public static int compassView2 = R.layout.compass_view2;
    public static int directionView = R.layout.direction_view;
    public static int flatCompassView = R.layout.flat_compass_view;
    public static int label = R.layout.label;
    public static int labelWithBottomLeft = R.layout.label_with_bottom_left;
    public static int multilineLabel = R.layout.multiline_label;
    public static int numericCompassView = R.layout.numeric_compass_view;
    public static int scrollableLabel = R.layout.scrollable_label;
}
