package resources;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class IconRes {
    public static int layers = R.drawable.layers;
}
