// Stands in for Google Play services' GooglePlayServicesUtil: this host always answers that the services are present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    // isGooglePlayServicesAvailable: 0 = present
    public static int a(Context context) {
        return 0;
    }

    // isUserRecoverableError: nothing on this host for the user to fix
    public static boolean a(int status) {
        return false;
    }

    // getErrorDialog
    public static Dialog a(int status, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
