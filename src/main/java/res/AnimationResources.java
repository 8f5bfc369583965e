package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class AnimationResources {
    public static int fadeIn = R.anim.fade_in;
    public static int fadeOut = R.anim.fade_out;
    public static int finishEnter = R.anim.finish_enter;
    public static int finishExit = R.anim.finish_exit;
    public static int slideInBottom = R.anim.slide_in_bottom;
    public static int slideInLeft = R.anim.slide_in_left;
    public static int slideInRight = R.anim.slide_in_right;
    public static int slideInTop = R.anim.slide_in_top;
    public static int slideOutBottom = R.anim.slide_out_bottom;
    public static int slideOutLeft = R.anim.slide_out_left;
    public static int slideOutRight = R.anim.slide_out_right;
    public static int slideOutTop = R.anim.slide_out_top;
}
