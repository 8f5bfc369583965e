package p;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class CommonStrings {
    public static int custom = R.string.custom;
}
