// Stands in for Google Play services' LocationServices: the location API and its fused provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    // API
    public static final Api a = new Api();

    // FusedLocationApi
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
}
