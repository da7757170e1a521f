/*
 * Asks the activity for the given permissions under REQUEST_CODE, so the answer comes back to that
 * activity's onRequestPermissionsResult.
 */
package permissions;

import android.app.Activity;

public final class PermissionHelper {

    /** The request code that MainActivity.onRequestPermissionsResult answers. */
    public static final int REQUEST_CODE = 2;

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }
}
