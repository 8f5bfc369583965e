package common;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class Ids {
    public static int ib_action = R.id.ib_action;
}
