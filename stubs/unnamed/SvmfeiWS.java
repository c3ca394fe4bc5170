// Stand-in for an obfuscated third-party library that is not to be had; it does nothing, so that the activities run.
package unnamed;

import android.app.Activity;

public final class SvmfeiWS {
    public static void vmirFSIRtmZqENkkFMestq(Activity activity) {
    }
}
