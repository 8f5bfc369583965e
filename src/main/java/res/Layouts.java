package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class Layouts {
    public static int activity_import_switch = R.layout.activity_import_switch;
}
