package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ResBoolIds {
    public static int bigScreen = R.bool.bigScreen;
    public static int isTablet = R.bool.isTablet;
    public static int largeScreen = R.bool.largeScreen;
}
