// Stands in for Google Play services' GooglePlayServicesUtil: this host always answers that the services are present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    // 0 = present
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    // Nothing on this host for the user to fix
    public static boolean isUserRecoverableError(int status) {
        return false;
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
