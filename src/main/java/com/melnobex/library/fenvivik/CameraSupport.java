/*
 * Answers whether the device reports a camera feature, after a static block checks by reflection
 * that hasSystemFeature and FEATURE_CAMERA exist and fails class loading otherwise.
 */
package com.melnobex.library.fenvivik;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraSupport {
    static {
        try {
            PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });
            PackageManager.class.getField("FEATURE_CAMERA");
        } catch (Exception e) {
            // Thrown from a static initializer, this reaches callers as
            // ExceptionInInitializerError.
            throw new RuntimeException(e);
        }
    }
    
    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // Empty on purpose: calling it loads the class and runs the check above.
    public static void initialize() {
    }
}
