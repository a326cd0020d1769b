/*
 * Stand-in for AndroidX's androidx.core.app.ActivityCompat, which the registries reached here
 * don't serve: only the two members that NfcActivity calls, handing on to the framework's own.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
