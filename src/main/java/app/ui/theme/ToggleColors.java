/*
 * Holds a few fixed Compose colors and picks one of two colors from a selection flag.
 */
package app.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

public final class ToggleColors {
    private ToggleColors() {
    }

    private static final long White = ColorKt.Color(4294967295L); // Color.White
    private static final long Accent = ColorKt.Color(4290374656L);
    private static final long Highlight = ColorKt.Color(4294952960L);

    public static final ToggleColors INSTANCE = new ToggleColors();

    /**
     * Builds a fresh Color from a literal on every call rather than reading the stored fields.
     */
    public final long toggleColor(boolean isSelected) {
        return isSelected ? ColorKt.Color(4293848814L) : ColorKt.Color(4280427042L);
    }
}
