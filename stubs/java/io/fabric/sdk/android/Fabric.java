/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), which is not served. Crash reporting is
 * a remote service and is not rebuilt: with() only logs.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = Fabric.class.getSimpleName();

    public static Fabric with(Context context, Kit... kits) {
        Log.d(TAG, "with " + kits.length + " kit(s); crash reports stay on this device's log");
        return new Fabric();
    }
}
