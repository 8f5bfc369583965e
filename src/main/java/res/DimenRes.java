package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class DimenRes {
    public static int baseStrokeWidth = R.dimen.baseStrokeWidth;
    public static int bottomSheetPeekHeight = R.dimen.bottomSheetPeekHeight;
    public static int calloutPadding = R.dimen.calloutPadding;
    public static int cellMargin = R.dimen.cellMargin;
    public static int dashLength = R.dimen.dashLength;
    public static int initial_peek_height = R.dimen.initial_peek_height;
    public static int labelCornerRadius = R.dimen.labelCornerRadius;
    public static int labelDistance = R.dimen.labelDistance;
    public static int labelMaxWidth = R.dimen.labelMaxWidth;
    public static int labelOffset = R.dimen.labelOffset;
    public static int labelTextSize = R.dimen.labelTextSize;
    public static int legendPadding = R.dimen.legendPadding;
    public static int legendTextSize = R.dimen.legendTextSize;
    public static int lineWidth = R.dimen.lineWidth;
    public static int marginLarge = R.dimen.marginLarge;
    public static int marginSmall = R.dimen.marginSmall;
    public static int markerRadius = R.dimen.markerRadius;
    public static int outlineWidth = R.dimen.outlineWidth;
    public static int peek_height = R.dimen.peek_height;
    public static int peek_height_default = R.dimen.peek_height_default;
    public static int peek_height_padding = R.dimen.peek_height_padding;
    public static int peek_padding = R.dimen.peek_padding;
    public static int pointRadius = R.dimen.pointRadius;
    public static int screenInset = R.dimen.screenInset;
    public static int strokeWidth = R.dimen.strokeWidth;
    public static int text_size = R.dimen.text_size;
    public static int tile_icon_size = R.dimen.tile_icon_size;
    public static int touch_edge_inset = R.dimen.touch_edge_inset;
}
