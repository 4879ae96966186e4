// Stands in for the Maps SDK's CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    // newLatLngZoom
    public static CameraUpdate a(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    // newLatLng: keeps the zoom
    public static CameraUpdate a(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }
}
