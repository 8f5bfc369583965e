package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class LayoutIds {
    public static int fragment_edit_style = R.layout.fragment_edit_style;
    public static int main = R.layout.main;
    public static int trackListItem = R.layout.track_list_item;
}
