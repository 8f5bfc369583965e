package shared;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class SharedStrings {
    public static int lowPowerMode = R.string.lowPowerMode;
}
