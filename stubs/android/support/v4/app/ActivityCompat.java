/*
 * Stand-in for the support library's ActivityCompat: runtime permissions through the framework,
 * with the result posted to onRequestPermissionsResult below API 23.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Below API 23 this calls onRequestPermissionsResult on any activity; the support library
        // calls it only on an OnRequestPermissionsResultCallback.
        new Handler(Looper.getMainLooper()).post(() -> {
            final int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid())
                        == PackageManager.PERMISSION_GRANTED ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED;
            }
            activity.onRequestPermissionsResult(requestCode, permissions, results);
        });
    }
}
