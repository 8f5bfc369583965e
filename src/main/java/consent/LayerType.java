package consent;

import com.miberen.mapapp.R;

/**
 * String ids of the consent dialog.
 */
public abstract class LayerType {
    public static int title = R.string.title;
    public static int message = R.string.message;
}
