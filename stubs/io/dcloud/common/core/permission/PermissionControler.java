// Stand-in for the uni-app runtime: asks the user for permissions on behalf of a module. The
// answer reaches the module's onRequestPermissionsResult through the host.
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
