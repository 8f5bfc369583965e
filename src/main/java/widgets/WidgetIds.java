package widgets;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class WidgetIds {
    public static int popupRoot = R.id.popupRoot;
}
