// Stand-in for the logcat bridge of the on-device IDE that built the app. That IDE is a host
// program that is not part of this project, so there is nothing to report to and this does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
