package res;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class Strings {
    public static int err_invalid_uri = R.string.err_invalid_uri;
    public static int J = R.string.J;
    public static int K = R.string.K;
    public static int m = R.string.m;
    public static int q0 = R.string.q0;
    public static int T = R.string.T;
    public static int t0 = R.string.t0;
    public static int tabTitle = R.string.tabTitle;
}
