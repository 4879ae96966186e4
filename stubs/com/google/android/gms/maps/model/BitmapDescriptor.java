// Stands in for the Maps SDK's BitmapDescriptor: the drawable resource of a marker's image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
