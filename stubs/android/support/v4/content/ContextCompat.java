/*
 * Stand-in for the support library's ContextCompat: the permission check, handed to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(final Context context, final String permission) {
        // Null permission isn't rejected here; the library throws.
        return Build.VERSION.SDK_INT >= 23 ? context.checkSelfPermission(permission)
                : context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
