package palette;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ColorArrayIds {
    public static int fillPalette = R.array.fillPalette;
}
